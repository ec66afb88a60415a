import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's cells, CELL pixels square; positions are in pixels. Layer 0 is the collision layer
 * (0 free, 32 a wall edge that Actor.findDetour slides round, bit 0x40 where such an edge ends,
 * anything else solid) and layer 2 marks actors: Direction.dirNone where none stands, else the
 * index of the one that does.
 */
public final class Map {
    public static final int CELL = 16;
    public static int columns;
    public static int rows;
    public static byte[][] layers = new byte[3][];

    public static final int getWidth() {
        return Map.columns * Map.CELL;
    }

    public static final int getHeight() {
        return Map.rows * Map.CELL;
    }

    public static final int getLayer(final int layer, final int x, final int y) {
        return Map.layers[layer][y / Map.CELL * Map.columns + x / Map.CELL];
    }

    public static final void setLayer(final int layer, final int x, final int y, final int value) {
        Map.layers[layer][y / Map.CELL * Map.columns + x / Map.CELL] = (byte)value;
    }

    /**
     * Outside the map -1, which also ends findDetour's scan. A cell that an actor stands on reads as
     * solid (1).
     */
    public static final int getTile(final int x, final int y) {
        if (x < 0 || y < 0 || x >= Map.getWidth() || y >= Map.getHeight()) {
            return -1;
        }
        if (Map.getLayer(2, x, y) != Direction.dirNone) {
            return 1;
        }
        return Map.getLayer(0, x, y);
    }

    // Columns and rows, then the collision layer's cells row by row; no actor stands anywhere yet.
    public static final void read(final DataInputStream in) throws IOException {
        Map.columns = in.readShort();
        Map.rows = in.readShort();
        Map.layers[0] = new byte[Map.columns * Map.rows];
        in.readFully(Map.layers[0]);
        Map.layers[2] = new byte[Map.columns * Map.rows];
        for (int i = 0; i < Map.layers[2].length; ++i) {
            Map.layers[2][i] = Direction.dirNone;
        }
    }
}
