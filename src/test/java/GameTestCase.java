import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless (Font and Image need a started MIDlet) and
 * stops its loop: each test gets a fresh level with no saved hero and runs the frames itself.
 * Enemies sleep unless a test wakes them.
 */
public abstract class GameTestCase {
    protected static Game game;

    @Before
    public void startLevel() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
            Game.running = false;
            Thread.sleep(500);
            game = new Game();
        }
        RecordStore.deleteRecordStore("hero");
        Game.loadLevel();
        KeyState.reset();
        for (int i = 1; i <= 6; ++i) {
            Game.objects[i].stats[16] = 6;
        }
    }

    protected static void frames(final int count) {
        for (int i = 0; i < count; ++i) {
            Game.step();
        }
    }

    protected static void hold(final int keyCode, final int count) {
        game.keyPressed(keyCode);
        frames(count);
        game.keyReleased(keyCode);
    }

    protected static void place(final int index, final int x, final int y) {
        final GameObject object = Game.objects[index];
        Map.setLayer(2, object.attrs[8], object.attrs[9], Direction.dirNone);
        object.attrs[8] = (short)x;
        object.attrs[9] = (short)y;
        Map.setLayer(2, x, y, index);
    }

    // Enemy 1 awake in front of the hero, with no dodge and no attack of its own.
    protected static Hero enemyInFront(final int hp) {
        final Hero enemy = (Hero)Game.objects[1];
        place(1, 150, 232);
        enemy.setFlag(GameObject.READY);
        enemy.stats[29] = 0;
        enemy.stats[26] = 0;
        enemy.stats[2] = hp;
        enemy.stats[3] = hp;
        return enemy;
    }

    protected static boolean shows(final Actor actor, final String text) {
        for (int i = 0; i < actor.damageTexts.size(); ++i) {
            if (((String[])actor.damageTexts.elementAt(i))[0].equals(text)) {
                return true;
            }
        }
        return false;
    }
}
