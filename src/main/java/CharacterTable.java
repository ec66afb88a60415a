import java.io.DataInputStream;

/**
 * The characters' sprites, read at start from /sprites.bin: for each, its actions' frames, then
 * its sheet and a palette. A sheet without frames of its own takes the previous sheet's in that
 * palette.
 */
public final class CharacterTable {
    public static Sprite[] entries;

    public static final void load() throws Exception {
        final DataInputStream in = new DataInputStream(CharacterTable.class.getResourceAsStream("/sprites.bin"));
        CharacterTable.entries = new Sprite[in.readByte()];
        for (int i = 0; i < CharacterTable.entries.length; ++i) {
            final Sprite sprite = CharacterTable.entries[i] = new Sprite();
            sprite.actions = new short[in.readShort()][][];
            for (int action = 0; action < sprite.actions.length; ++action) {
                sprite.actions[action] = new short[in.readShort()][];
                for (int frame = 0; frame < sprite.actions[action].length; ++frame) {
                    sprite.actions[action][frame] = Game.readShorts(in);
                }
            }
            sprite.sheet = SpriteSheet.readFrom(in);
            final byte palette = in.readByte();
            if (i > 0) {
                sprite.sheet.shareFrom(CharacterTable.entries[i - 1].sheet, palette);
            }
        }
        in.close();
    }
}
