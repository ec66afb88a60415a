import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the sprites, the level with a saved hero, the canvas full screen and its loop.
 * The hero is saved when the MIDlet is paused or destroyed.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            try {
                CharacterTable.load();
                Game.loadLevel();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.game = new Game();
        }
        Display.getDisplay(this).setCurrent(this.game);
        Game.running = true;
        new Thread(this.game).start();
    }

    protected void pauseApp() {
        this.save();
    }

    protected void destroyApp(final boolean unconditional) {
        this.save();
    }

    private void save() {
        Game.running = false;
        try {
            Game.saveHero();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
