/**
 * The view: the screen's box {x1, y1, x2, y2} in map pixels, centred on the hero and held within
 * the map.
 */
public final class Npc {
    // How far past the view the hero's hits still land.
    public static final int RANGE = 32;

    public static final short[] getViewRect() {
        final int x = Math.max(0, Math.min(Game.hero.attrs[8] - (Game.width >> 1), Map.getWidth() - Game.width));
        final int y = Math.max(0, Math.min(Game.hero.attrs[9] - (Game.height >> 1), Map.getHeight() - Game.height));
        return new short[] { (short)x, (short)y, (short)(x + Game.width), (short)(y + Game.height) };
    }
}
