import javax.microedition.lcdui.Graphics;

/**
 * Map object read from the level. attrs are the level's values (0 kind, 2 flags, 3 state, 6 sprite,
 * 7 action, 8 and 9 position, 15 facing), stats are made from them by the subclass's initStats,
 * and counts are {frame, tick} of the current action.
 */
public abstract class GameObject {
    // Bits of attrs[2].
    public static final int HIDDEN = 1;
    public static final int READY = 2;
    public static final int DEAD = 4;
    public static final int ATTACKING = 8;
    public static final int DEFENDING = 16;
    /**
     * How many bits the flags above use. Hero2.magicMask and lifeMask come next.
     */
    public static final int FLAG_SHIFT = 5;
    public short[] attrs;
    public int[] stats;
    public short curX;
    public short curY;
    public short[] counts;
    public short[][] skills;
    public Sprite sprite;
    // Updates since the last setState.
    public int visits;
    public int pauseTicks;
    public short phase;
    private short[] levelAttrs;

    /**
     * The first call keeps the level's attrs, and every call starts from a copy of them, so reset
     * brings them back.
     */
    public void initStats() {
        if (this.levelAttrs == null) {
            this.levelAttrs = this.attrs;
        }
        this.attrs = new short[this.levelAttrs.length];
        System.arraycopy(this.levelAttrs, 0, this.attrs, 0, this.attrs.length);
        this.counts = new short[2];
        this.sprite = CharacterTable.entries[this.attrs[6]];
    }

    public final boolean hasFlag(final int flag) {
        return (this.attrs[2] & flag) != 0;
    }

    public final void setFlag(final int flag) {
        this.attrs[2] |= flag;
    }

    public final void clearFlag(final int flag) {
        this.attrs[2] &= ~flag;
    }

    // Flags of the object's kind: 1 the hero's hits land, 2 and 4 how it staggers, 32 special hits.
    public final boolean hasStatus(final int mask) {
        return (Game.objFlags[this.attrs[0]] & mask) != 0;
    }

    public void setState(final short state) {
        this.attrs[3] = state;
        this.visits = 0;
        this.chooseSkill();
    }

    // Picks the action for the state.
    public void chooseSkill() {
    }

    public final void setAnimation(final short action) {
        this.attrs[7] = action;
        this.resetFrame();
    }

    public void resetFrame() {
        this.counts[0] = 0;
        this.counts[1] = 0;
    }

    public final void setDirection(final short direction) {
        this.attrs[15] = direction;
        this.resetFrame();
    }

    public final short getMoveDirection() {
        return this.attrs[15];
    }

    public final byte getReverseDirection() {
        return Direction.flipDirection(this.attrs[15]);
    }

    public final short directionTo(final GameObject target) {
        return Direction.directionOf(target.attrs[8] - this.attrs[8], target.attrs[9] - this.attrs[9]);
    }

    public final void setPosition(final short x, final short y) {
        this.attrs[8] = x;
        this.attrs[9] = y;
    }

    public final void setPhase(final short phase) {
        this.phase = phase;
    }

    public final boolean isAnimationDone() {
        return this.sprite.isFinished(this.attrs[7], this.counts);
    }

    // True on the first tick of a frame with an attack value, so one lunge and one hit test a frame.
    public final boolean isAttackFrame() {
        return this.counts[1] == 0 && this.sprite.getAttack(this.attrs[7], this.counts[0]) != 0;
    }

    public final short[] getHitBox() {
        return this.getBox((byte)1);
    }

    public final short[] getBounds() {
        return this.getBox((byte)0);
    }

    private short[] getBox(final byte kind) {
        final short[] box = this.sprite.getBox(kind, this.attrs[7], this.counts[0]);
        Game.offsetRect(box, this.attrs[8], this.attrs[9]);
        return box;
    }

    /**
     * Returns true when nothing more is to be done this frame: while not READY, and in state 0
     * after onEnter.
     */
    public boolean update() {
        if (!this.hasFlag(READY)) {
            return true;
        }
        if (this.attrs[3] == 0) {
            this.onEnter();
            return true;
        }
        return false;
    }

    public void onEnter() {
    }

    // Once a frame: update, then the action moves on one tick and stops at its end.
    public void tick() {
        if (this.hasFlag(HIDDEN)) {
            return;
        }
        this.update();
        if (!this.isAnimationDone()) {
            this.sprite.advanceFrame(this.attrs[7], this.counts);
        }
    }

    // The art faces right, so facing 0 draws it mirrored.
    public Sprite draw(final Graphics graphics, final int x, final int y) {
        if (!this.hasFlag(HIDDEN)) {
            this.sprite.draw(graphics, this.attrs[7], this.counts[0], x, y, this.attrs[15] == 0);
        }
        return this.sprite;
    }

    public final boolean isDisabled() {
        return !this.hasFlag(READY);
    }

    public void reset() {
        this.initStats();
    }

    public final void respawn(final boolean ready) {
        this.reset();
        if (ready) {
            this.setFlag(READY);
        }
    }
}
