/*
 * Drives the game through GameTestCase's fresh level using Game.step and the canvas's own key
 * handlers, and checks the results in Game's statics, the actors' stats and the pixels that paint
 * produces. Each test moves objects with place, so layer 2 stays in step with their positions, and
 * holds keys for a set number of frames. The tests cover loading, key-driven walking, combos, the
 * spell, levelling up, saving, enemy chases and triggers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game, each through its loop and keys.
 */
public class GameJobsTest extends GameTestCase {
    private static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        // Reads one pixel; the mask drops the alpha byte so plain RGB values can be compared.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startLoadsTheLevelAndPaintsTheHeroAndEnemiesInTheirColours() {
        frames(2);
        assertEquals(4, Game.screenState);
        int enemies = 0;
        int triggers = 0;
        for (int i = 0; i < Game.objectCount; ++i) {
            final GameObject object = Game.objects[i];
            if (object instanceof Actor) {
                // Each actor's cell in layer 2 holds its own object index.
                assertEquals(i, Map.getLayer(2, object.attrs[8], object.attrs[9]));
            }
            enemies += object instanceof Hero ? 1 : 0;
            triggers += object instanceof Trigger ? 1 : 0;
        }
        assertSame(Game.hero, Game.objects[0]);
        assertEquals(6, enemies);
        assertEquals(2, triggers);
        // Moves enemy 1 close to the hero; the hero is far enough from the map's edges that the
        // view is centred on it, not clamped.
        place(1, 168, 232);
        final short[] view = Npc.getViewRect();
        assertEquals(Game.hero.attrs[8], (view[0] + view[2]) / 2);
        assertEquals(Game.hero.attrs[9], (view[1] + view[3]) / 2);
        final Image image = Image.createImage(Game.width, Game.height);
        game.paint(image.getGraphics());
        assertEquals(0x285ae6, pixel(image, Game.hero.attrs[8] - view[0], Game.hero.attrs[9] - view[1]));
        assertEquals(0xd22828, pixel(image, 168 - view[0], 232 - view[1]));
    }

    @Test
    public void aSheetIsReadWholeFromAStreamThatHandsOverAFewBytesAtATime() throws Exception {
        // The stream hands over at most 5 bytes per read, so SpriteSheet.readFrom must keep
        // reading until it has each block in full.
        final DataInputStream in = new DataInputStream(new FilterInputStream(GameJobsTest.class.getResourceAsStream("/sprites.bin")) {
            public int read(final byte[] bytes, final int offset, final int length) throws IOException {
                return super.read(bytes, offset, Math.min(length, 5));
            }
        });
        in.readByte();
        // Skips the first entry's actions and frames in the same order as CharacterTable.load.
        for (int action = in.readShort(); action > 0; --action) {
            for (int frame = in.readShort(); frame > 0; --frame) {
                Game.readShorts(in);
            }
        }
        SpriteSheet.readFrom(in);
        // The first entry's palette byte is 0. The next short is the second entry's action count,
        // which shows that readFrom took exactly the sheet's bytes.
        assertEquals(0, in.readByte());
        assertEquals(CharacterTable.entries[1].actions.length, in.readShort());
    }

    @Test
    public void keysTurnAndWalkTheHeroAndAWallEdgeIsSlidRound() {
        hold(Canvas.KEY_NUM8, 6);
        // Six frames of KEY_NUM8 turn the hero to facing 3 and bring it to y 252; one idle frame
        // then returns it to state 0.
        assertEquals(3, Game.hero.attrs[15]);
        assertEquals(252, Game.hero.attrs[9]);
        frames(1);
        assertEquals(0, Game.hero.attrs[3]);
        // Up into the edge at row 10: it slides right to the opening at x 176 and goes through.
        hold(Canvas.KEY_NUM2, 40);
        assertEquals(176, Game.hero.attrs[8]);
        assertTrue(Game.hero.attrs[9] < 160);
    }

    @Test
    public void heldAttackRunsTheComboAndHitsTheEnemyInFront() {
        // 5000 hp keeps the enemy alive through the whole combo.
        final Hero enemy = enemyInFront(5000);
        Game.hero.stats[17] = 100;
        boolean first = false;
        boolean second = false;
        game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 40; ++i) {
            frames(1);
            // Records whether the actions of stateTable rows 8 and 9, the combo's steps, ever
            // appeared during the 40 frames.
            first |= Game.hero.attrs[7] == Hero2.stateTable[8][0];
            second |= Game.hero.attrs[7] == Hero2.stateTable[9][0];
        }
        game.keyReleased(Canvas.KEY_NUM5);
        assertTrue(first && second);
        assertEquals(0, Game.hero.attrs[3]);
        assertTrue(enemy.stats[2] < 5000);
        assertTrue(enemy.damageTexts.size() >= 3);
        assertTrue(shows(Game.hero, "\u81f4\u547d\u4e00\u51fb"));
        assertTrue(Hero2.comboCount >= 2);
        // The enemy's hp bar and the combo count in the HUD.
        final Image image = Image.createImage(240, 320);
        game.paint(image.getGraphics());
        // The enemy's hp bar is checked at 5, 170, and the combo digits are found by colour
        // somewhere in x 150 to 177 on row 41.
        assertEquals(0xffff00, pixel(image, 5, 170));
        boolean digits = false;
        for (int x = 150; x < 178; ++x) {
            digits |= pixel(image, x, 41) == 0xffe63c;
        }
        assertTrue(digits);
    }

    @Test
    public void theSpellSpendsMagicForFivefoldPowerUntilTheAttackEnds() {
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(600, Game.hero.stats[4]);
        // One frame of KEY_NUM0 leaves 600 magic and an attack power of 450, which is five times
        // the base 90.
        assertEquals(450, Game.hero.getAttackPower());
        frames(12);
        assertEquals(90, Game.hero.getAttackPower());
        assertEquals(0, Game.hero.attrs[3]);
        Game.hero.stats[4] = 100;
        // With magic set to 100 the spell is refused: magic and power stay the same, the hero
        // stays in state 0, and a text is added to its damage texts.
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(100, Game.hero.stats[4]);
        assertEquals(90, Game.hero.getAttackPower());
        assertEquals(0, Game.hero.attrs[3]);
        assertTrue(shows(Game.hero, "\u9b54\u6cd5\u4e0d\u8db3\uff01"));
    }

    @Test
    public void aKillGivesExperienceAndEnoughRaisesTheLevel() {
        final Hero enemy = enemyInFront(1);
        // A 1-hp enemy dies from the first hit; with stats[7] at 5, the kill sets stats[6] to 2
        // and stats[7] to 1.
        Game.hero.stats[7] = 5;
        hold(Canvas.KEY_NUM5, 12);
        assertEquals(7, enemy.attrs[3]);
        assertEquals(2, Game.hero.stats[6]);
        assertEquals(1, Game.hero.stats[7]);
        assertTrue(shows(Game.hero, "\u5347\u81f32\u7ea7"));
    }

    @Test
    public void destroyingTheMidletSavesTheHeroForTheNextStart() throws Exception {
        place(0, 72, 120);
        Game.hero.setLevel((short)3, false);
        Game.hero.setExp(40);
        Game.hero.setGold(7);
        ((GameMIDlet)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Game.loadLevel();
        assertEquals(72, Game.hero.attrs[8]);
        assertEquals(120, Game.hero.attrs[9]);
        // The saved position is marked with the hero's index 0 in layer 2.
        assertEquals(0, Map.getLayer(2, 72, 120));
        assertEquals(3, Game.hero.stats[6]);
        assertEquals(40, Game.hero.getExp());
        assertEquals(7, Game.hero.getGold());
        assertEquals(500, Game.hero.getMagicLevel());
    }

    @Test
    public void anAwakeEnemyChasesAndHitsTheHero() {
        // A stats[16] of 0 wakes enemy 1, whereas GameTestCase's 6 keeps enemies asleep.
        Game.objects[1].stats[16] = 0;
        place(1, 120, 232);
        boolean chased = false;
        boolean staggered = false;
        for (int i = 0; i < 60; ++i) {
            frames(1);
            // State 12 is counted as the enemy's chase, and the hero's state 5 as its stagger.
            chased |= Game.objects[1].attrs[3] == 12;
            staggered |= Game.hero.attrs[3] == 5;
        }
        assertTrue(chased && staggered);
        assertTrue(Game.hero.stats[2] < 1500);
    }

    @Test
    public void walkingIntoATriggerMakesItActiveAndStopsTheHero() {
        place(0, 72, 320);
        game.keyPressed(Canvas.KEY_NUM8);
        frames(8);
        assertSame(Game.objects[7], Game.activeTrigger);
        // Becoming active clears every held key, and the hero's y then stays fixed while it stands
        // in state 0.
        assertEquals(0, KeyState.state);
        final short y = Game.hero.attrs[9];
        frames(3);
        assertEquals(y, Game.hero.attrs[9]);
        assertEquals(0, Game.hero.attrs[3]);
        // The second trigger takes over from the first.
        place(0, 72, 424);
        frames(1);
        assertSame(Game.objects[8], Game.activeTrigger);
        assertEquals(-1, ((Trigger)Game.objects[7]).eventIndex);
    }
}
