import javax.microedition.lcdui.Graphics;

/**
 * A character's actions, each a list of frames. A frame is the image index in the sheet, its
 * length in ticks, attack, defense and counter values, then the boxes {x1, y1, x2, y2} of kinds 0
 * (bounds), 1 (hit) and 2 (attack) around the position.
 */
public final class Sprite {
    public short[][][] actions;
    public SpriteSheet sheet;

    // A new array each call, so callers may move it.
    public final short[] getBox(final byte kind, final int action, final int frame) {
        final short[] box = new short[4];
        System.arraycopy(this.actions[action][frame], 5 + (kind << 2), box, 0, 4);
        return box;
    }

    public final int getAttack(final int action, final int frame) {
        return this.actions[action][frame][2];
    }

    public final int getDefense(final int action, final int frame) {
        return this.actions[action][frame][3];
    }

    public final int getCounter(final int action, final int frame) {
        return this.actions[action][frame][4];
    }

    // pos is {frame, tick}. Done once the last tick of the last frame is reached.
    public final boolean isFinished(final int action, final short[] pos) {
        final short[][] frames = this.actions[action];
        return pos[0] >= frames.length - 1 && pos[1] >= frames[frames.length - 1][1] - 1;
    }

    // Moves pos {frame, tick} on one tick, back to {0, 0} after the last frame.
    public final void advanceFrame(final int action, final short[] pos) {
        final short[][] frames = this.actions[action];
        if (++pos[1] >= frames[pos[0]][1]) {
            pos[1] = 0;
            pos[0] = (short)((pos[0] + 1) % frames.length);
        }
    }

    public final void draw(final Graphics graphics, final int action, final int frame, final int x, final int y, final boolean mirrored) {
        this.sheet.draw(graphics, this.actions[action][frame][0], x, y, -1, -1, Graphics.HCENTER | Graphics.VCENTER,
                mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
    }
}
