/*
 * Runs the game on a full-screen canvas: while running is set, run calls step, repaints, waits for
 * the paint to finish and sleeps 50 ms. step samples the keys, lets the hero cast a spell on a
 * tap, ticks each object and re-sorts order by y, so paint draws lower objects over higher ones.
 * loadLevel must run before the loop, since it builds objects, order, hero and npcs from
 * /level.bin and marks the actors in Map's layer 2. Key events only set and clear bits in
 * KeyState.state, which the next step reads. The static helpers serve the objects with random
 * numbers, box tests, text drawing and length-prefixed array IO.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game loop, with the game's shared state and helpers. Boxes are {x1, y1,
 * x2, y2} and rects {x, y, w, h}, in map pixels.
 */
public final class Game extends Canvas implements Runnable {
    // 4 while playing.
    public static int screenState;
    /**
     * Set by loadLevel to the object of class 0; if there are several, the last one read wins.
     */
    public static Hero2 hero;
    // The actors that enemies attack and that a trigger stops.
    public static Actor[] npcs;
    public static GameObject[] objects;
    /**
     * Read as a signed byte, so a level holds at most 127 objects; it equals objects.length after
     * loadLevel.
     */
    public static int objectCount;
    // Indexes into objects in drawing order, by y.
    public static int[] order;
    // Flags of each object kind (attrs[0]).
    public static byte[] objFlags;
    // Counts of the level's events, -1 until one is reached.
    public static int[] counters = new int[72];
    public static Trigger activeTrigger;
    public static int triggerIdx;
    public static boolean flagOn;
    public static boolean attackQueued;
    // The screen's size.
    public static int width;
    public static int height;
    /**
     * Checked by run once per frame, so clearing it ends the loop after the current frame.
     */
    public static boolean running;
    private static final Random randomizer = new Random();

    /**
     * Full screen mode is set before the size is read, so width and height are the full screen's
     * size.
     */
    public Game() {
        this.setFullScreenMode(true);
        Game.width = this.getWidth();
        Game.height = this.getHeight();
    }

    /**
     * Reads /level.bin: the map, the kinds' flags, then each object's class (0 Hero2, 1 Hero, 2
     * Trigger, followed by its kind) and attrs. A saved hero then takes the level's one's place,
     * and the actors are marked in layer 2.
     */
    public static final void loadLevel() throws Exception {
        final DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/level.bin"));
        // The map comes first in the stream, so it must be read before the flags and the objects.
        Map.read(in);
        Game.objFlags = new byte[in.readByte()];
        in.readFully(Game.objFlags);
        Game.objectCount = in.readByte();
        Game.objects = new GameObject[Game.objectCount];
        Game.order = new int[Game.objectCount];
        for (int i = 0; i < Game.objectCount; ++i) {
            final byte type = in.readByte();
            // Only class 2 has a kind byte before its attrs, and any class other than 0 or 1 is
            // read as a Trigger.
            final GameObject object = type == 0 ? new Hero2() : type == 1 ? new Hero() : new Trigger(in.readByte());
            object.attrs = Game.readShorts(in);
            // Called after attrs are set because initStats copies them and picks the sprite by
            // attrs[6]; CharacterTable.load must already have run.
            object.initStats();
            Game.objects[i] = object;
            // order starts as the identity; step sorts it each frame.
            Game.order[i] = i;
            if (type == 0) {
                Game.hero = (Hero2)object;
            }
        }
        in.close();
        Game.npcs = new Actor[] { Game.hero };
        // Setting each counter to -1 makes checkFlag false for every event until one is reached.
        for (int i = 0; i < Game.counters.length; ++i) {
            Game.counters[i] = -1;
        }
        Game.activeTrigger = null;
        final RecordStore store = RecordStore.openRecordStore("hero", true);
        // Only record 1 is read, and it is read before the layer 2 marking below, so a saved hero
        // is marked at its saved position rather than the level's.
        if (store.getNumRecords() > 0) {
            Game.hero.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        }
        store.closeRecordStore();
        for (int i = 0; i < Game.objectCount; ++i) {
            if (Game.objects[i] instanceof Actor) {
                // The cell holds the object's index, stored as a byte. Triggers are not Actors, so
                // they are never marked and never block.
                Map.setLayer(2, Game.objects[i].attrs[8], Game.objects[i].attrs[9], i);
            }
        }
        Game.screenState = 4;
    }

    // The hero goes to record 1 of the record store "hero".
    public static final void saveHero() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Game.hero.save(new DataOutputStream(bytes));
        final byte[] data = bytes.toByteArray();
        final RecordStore store = RecordStore.openRecordStore("hero", true);
        // Record 1 is overwritten whenever a record exists; otherwise addRecord creates the first
        // record, which takes ID 1 in a new store, so loadLevel finds it.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        }
        else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    // One frame: keys, every object's tick, then the drawing order by y.
    public static final void step() {
        // Sampled first so that taps made since the last frame are seen by the spell check and by
        // every tick.
        KeyState.sample();
        if (KeyState.isTapped(16) && Game.hero.canMove()) {
            Game.hero.castSpell();
        }
        // Objects tick in their index order, not in drawing order.
        for (int i = 0; i < Game.objectCount; ++i) {
            Game.objects[i].tick();
        }
        // Insertion sort of order by attrs[9]. It is stable, and since the order is mostly sorted
        // from the previous frame it costs little. With y values 50, 30 and 40 for objects 0, 1
        // and 2, order becomes 1, 2, 0.
        for (int i = 1; i < Game.objectCount; ++i) {
            final int index = Game.order[i];
            int j = i;
            for (; j > 0 && Game.objects[Game.order[j - 1]].attrs[9] > Game.objects[index].attrs[9]; --j) {
                Game.order[j] = Game.order[j - 1];
            }
            Game.order[j] = index;
        }
    }

    public void run() {
        while (Game.running) {
            Game.step();
            // serviceRepaints blocks until paint is done, so step never runs while a frame is
            // being drawn.
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    // There is no tile art: walls are plain rectangles, wall edges (32) lighter.
    protected void paint(final Graphics graphics) {
        // The view is computed once, and every tile and object is shifted by its top-left corner.
        final short[] view = Npc.getViewRect();
        graphics.setColor(0x305020);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The loops step in pixels, one CELL at a time, so each getLayer call reads one cell. A
        // cell at x 32, y 48 with the view at 16, 0 is drawn at 16, 48.
        for (int y = 0; y < Map.getHeight(); y += Map.CELL) {
            for (int x = 0; x < Map.getWidth(); x += Map.CELL) {
                final int tile = Map.getLayer(0, x, y);
                if (tile != 0) {
                    graphics.setColor(tile == 32 ? 0xb0a080 : 0x707070);
                    graphics.fillRect(x - view[0], y - view[1], Map.CELL, Map.CELL);
                }
            }
        }
        // Objects are drawn in the y order from step, so one standing lower on the map covers one
        // above it.
        for (int i = 0; i < Game.objectCount; ++i) {
            final GameObject object = Game.objects[Game.order[i]];
            object.draw(graphics, object.attrs[8] - view[0], object.attrs[9] - view[1]);
        }
        Game.hero.drawHud(graphics);
    }

    protected void keyPressed(final int keyCode) {
        // Masks are ORed, so several held keys combine; keyReleased clears only its own bit.
        KeyState.state |= KeyState.keyToMask(this.toKey(keyCode));
    }

    protected void keyReleased(final int keyCode) {
        KeyState.state &= ~KeyState.keyToMask(this.toKey(keyCode));
    }

    // The game actions become the codes 1 to 5; other keys keep their codes.
    private int toKey(final int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;

            case Canvas.DOWN:
                return 2;

            case Canvas.LEFT:
                return 3;

            case Canvas.RIGHT:
                return 4;

            case Canvas.FIRE:
                return 5;

            default:
                return keyCode;
        }
    }

    public static final boolean checkFlag(final int id) {
        // True once the event's counter has been set to 0 or more.
        return Game.counters[id] >= 0;
    }

    public static final GameObject findObject(final int id) {
        // Out-of-range ids give null, so callers must check the result.
        if (id < 0 || id >= Game.objectCount) {
            return null;
        }
        return Game.objects[id];
    }

    // Inclusive of both ends.
    public static final int random(final int min, final int max) {
        // For example, random(2, 4) is 2 + nextInt(3), giving 2, 3 or 4.
        return min + Game.randomIndex(max - min + 1);
    }

    public static final int randomIndex(final int count) {
        // nextInt throws IllegalArgumentException when count is not positive.
        return Game.randomizer.nextInt(count);
    }

    // True on about percent of the calls.
    public static final boolean chance(final int percent) {
        // A percent of 0 is never true, and 100 or more is always true.
        return Game.randomIndex(100) < percent;
    }

    public static final boolean intersects(final short[] a, final short[] b) {
        // The comparisons are strict, so boxes that only share an edge do not meet: {0,0,10,10}
        // and {10,0,20,10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final boolean pointInRect(final int x, final int y, final short[] rect) {
        // The rect is turned into a box, so the same half-open rule applies.
        return Game.pointInBox(x, y, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    public static final boolean pointInBox(final int x, final int y, final int x1, final int y1, final int x2, final int y2) {
        // The right and bottom edges are excluded, so x2 itself is outside.
        return x >= x1 && x < x2 && y >= y1 && y < y2;
    }

    /**
     * Changes the array in place; Sprite.getBox returns a fresh copy, so shifting its result is
     * harmless.
     */
    public static final void offsetRect(final short[] box, final int dx, final int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    // Inside the view widened by range on every side.
    public static final boolean inRange(final int x, final int y, final int range) {
        final short[] view = Npc.getViewRect();
        // With the view {0, 0, 240, 320} and a range of 32, x from -32 up to 271 counts as in
        // range.
        return Game.pointInBox(x, y, view[0] - range, view[1] - range, view[2] + range, view[3] + range);
    }

    // The text in the small font, with a one pixel outline round it.
    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int colour, final int outline) {
        graphics.setFont(Direction.smallFont);
        // The text is drawn four times in the outline colour, shifted one pixel each way, and then
        // once on top in its own colour.
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Digits from a strip of count equal glyphs, glyph digit + first, gap pixels apart, the whole
     * placed by anchor.
     */
    public static final void drawText(final Graphics graphics, final Image strip, final String digits, int x, int y, final int anchor, final int gap, final int first, final int count) {
        final int glyphWidth = strip.getWidth() / count;
        final int glyphHeight = strip.getHeight();
        // The width of n glyphs and n - 1 gaps: three digits with glyphs 8 wide and a gap of 1
        // give 26.
        final int total = digits.length() * (glyphWidth + gap) - gap;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        }
        for (int i = 0; i < digits.length(); ++i) {
            // Each glyph's source x is (digit + first) * glyphWidth, so '7' with first 0 takes the
            // region starting at 7 * glyphWidth. Characters other than digits index outside 0 to
            // 9.
            Game.drawFrame(graphics, strip, (digits.charAt(i) - '0' + first) * glyphWidth, 0, glyphWidth, glyphHeight, x + i * (glyphWidth + gap), y, Graphics.LEFT | Graphics.TOP, 0);
        }
    }

    public static final void drawFrame(final Graphics graphics, final Image image, final int x, final int y, final int w, final int h, final int ax, final int ay, final int anchor, final int transform) {
        graphics.drawRegion(image, x, y, w, h, transform, ax, ay, anchor);
    }

    public static final Image loadImage(final String name) {
        try {
            // Names are given without the slash or the extension, and null is returned on
            // IOException, so callers must check for null.
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // The length, then the values.
    public static final void writeShorts(final short[] values, final DataOutputStream out) throws IOException {
        // An int length comes before the values. readShorts expects the same layout; for example,
        // {5, -1} takes 4 + 2 * 2 = 8 bytes.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    public static final void writeInts(final int[] values, final DataOutputStream out) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
        }
    }

    public static final short[] readShorts(final DataInputStream in) throws IOException {
        // This is also the layout of each frame in /sprites.bin and of each object's attrs in
        // /level.bin.
        final short[] values = new short[in.readInt()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final int[] readInts(final DataInputStream in) throws IOException {
        final int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
        }
        return values;
    }
}
