/*
 * Tests the game's rules by writing fields of the static game, map and key state directly, calling
 * one rule method or running whole frames, and checking the fields that change. The helpers
 * sample, damage, at and ready keep each case short. Cases that run frames rely on frames, place,
 * enemyInFront and shows from GameTestCase. Each test changes static state in place, so what one
 * leaves behind can affect the next unless it is reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends GameTestCase {
    /**
     * Holds the given key mask for count samples, so sample(1, 3) is key 1 held for three frames.
     */
    private static void sample(final int state, final int count) {
        KeyState.state = state;
        for (int i = 0; i < count; ++i) {
            KeyState.sample();
        }
    }

    @Test
    public void aHeldKeyIsOnePressAndASecondPressWithinFiveSamplesADoubleTap() throws Exception {
        // tapState is private, so it is read by reflection to see whether a double tap was
        // recorded.
        final Field tap = KeyState.class.getDeclaredField("tapState");
        tap.setAccessible(true);
        sample(1, 1);
        assertTrue(KeyState.isTapped(1));
        sample(1, 1);
        assertFalse(KeyState.isTapped(1));
        assertTrue(KeyState.isDown(1));
        // Releasing for one sample and pressing again is the double tap; tapState becomes 1.
        sample(0, 1);
        sample(1, 1);
        assertEquals(1, tap.getInt(null));
        KeyState.reset();
        assertFalse(KeyState.isDown(1));
        assertEquals(0, tap.getInt(null));
        // Here the second press comes five samples after the first, one press and four releases,
        // so no double tap is recorded.
        sample(1, 1);
        sample(0, 4);
        sample(1, 1);
        assertEquals(0, tap.getInt(null));
    }

    /**
     * The test calls stats[14] the target's family and the hero's stats[12] the attack mode.
     * stats[2] and stats[3] are reset to 200 so every call starts alike. The check shows that
     * calcDamage itself takes the returned amount off stats[2].
     */
    private static int damage(final Actor target, final int family, final int mode, final int power, final int defense) {
        target.stats[14] = family;
        Game.hero.stats[12] = mode;
        target.stats[2] = target.stats[3] = 200;
        final int damage = target.calcDamage(power, defense, Game.hero);
        assertEquals(200 - damage, target.stats[2]);
        return damage;
    }

    @Test
    public void damageFollowsTheTargetsFamilyAndTheAttackersMode() {
        final Actor target = (Actor)Game.objects[1];
        // With family 0 and mode 0, power 50 against defense 20 lands anywhere from 25 to 35, so
        // the same inputs can give different results.
        final int plain = damage(target, 0, 0, 50, 20);
        assertTrue(plain >= 25 && plain <= 35);
        assertEquals(50, damage(target, 0, 1, 50, 20));
        assertEquals(100, damage(target, 0, 2, 50, 20));
        // Family 1 gives 10 here and throws ArithmeticException when defense is 0 below, so its
        // amount comes from an integer division by defense.
        assertEquals(10, damage(target, 1, 0, 50, 20));
        final int scaled = damage(target, 2, 0, 50, 20);
        assertTrue(scaled >= 36 && scaled <= 44);
        // Family 2 lowers the fixed mode results from 50 to 45 and from 100 to 80.
        assertEquals(45, damage(target, 2, 1, 50, 20));
        assertEquals(80, damage(target, 2, 2, 50, 20));
        assertEquals("-80", ((String[])target.damageTexts.lastElement())[0]);
        // Below zero becomes 1; family 3 gives 0, shown over the attacker.
        assertEquals(1, damage(target, 0, 0, 10, 50));
        assertEquals(0, damage(target, 3, 0, 50, 20));
        assertEquals("0", ((String[])Game.hero.damageTexts.lastElement())[0]);
        try {
            damage(target, 1, 0, 50, 0);
            fail();
        }
        catch (ArithmeticException expected) {
        }
    }

    /**
     * attrs[8] and attrs[9] hold the actor's x and y.
     */
    private static void at(final Actor actor, final int x, final int y) {
        actor.attrs[8] = (short)x;
        actor.attrs[9] = (short)y;
    }

    @Test
    public void movesStopAtWallsActorsAndMapEdgesAndSlideRoundAWallEdge() {
        // Row 1: the edge's end (0x40), the edge (32) over columns 1 to 4, then an opening.
        Map.columns = 7;
        Map.rows = 4;
        // Seven columns by four rows is 28 cells, row by row; the 1 at index 20 is row 2, column
        // 6.
        Map.layers[0] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 64, 32, 32, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
        Map.layers[2] = new byte[28];
        // Layer 2 is filled with Direction.dirNone, so no cell starts occupied.
        java.util.Arrays.fill(Map.layers[2], Direction.dirNone);
        final Actor actor = Game.hero;
        at(actor, 60, 40);
        assertTrue(actor.tryMove(0));
        // Direction 0 moves x down by 4, from 60 to 56.
        assertEquals(56, actor.attrs[8]);
        at(actor, 92, 40);
        assertFalse(actor.tryMove(1));
        assertEquals(92, actor.attrs[8]);
        // Writing 3 into layer 2 marks that cell as taken, so the move into it is refused.
        Map.setLayer(2, 88, 56, 3);
        at(actor, 88, 44);
        assertFalse(actor.tryMove(3));
        // At x 2 a move in direction 0 would leave the map, so x stays at 2.
        at(actor, 2, 40);
        actor.tryMove(0);
        assertEquals(2, actor.attrs[8]);
        // Up against the edge nearer its opening than its end: it slides right, then through.
        at(actor, 60, 34);
        // The actor's own cell is marked 0; the last check expects that mark to have moved to the
        // cell where the actor ends.
        Map.setLayer(2, 60, 34, 0);
        actor.attrs[15] = 2;
        for (int i = 0; i < 10; ++i) {
            assertTrue(actor.tryMove(2));
        }
        // Every move reports success while the actor slides along the edge to x 80 and then passes
        // through the opening.
        assertEquals(80, actor.attrs[8]);
        assertTrue(actor.attrs[9] < 16);
        assertEquals(0, Map.getLayer(2, actor.attrs[8], actor.attrs[9]));
    }

    @Test
    public void oneGainCanRaiseSeveralLevelsWithoutStackingTheBonuses() {
        final Hero2 hero = Game.hero;
        hero.stats[7] = 95;
        // One gain of 95 climbs straight to level 3 with 5 left over. The values that follow are
        // each level's bonuses applied once, and a second call with nothing to spend returns -1.
        assertEquals(3, hero.checkLevelUp());
        assertEquals(3, hero.stats[6]);
        assertEquals(5, hero.stats[7]);
        assertEquals(150, hero.stats[16]);
        assertEquals(100, hero.getAttackPower());
        assertEquals(10, hero.getDefensePower());
        assertEquals(1800, hero.stats[3]);
        assertEquals(1800, hero.stats[2]);
        assertEquals(1100, hero.stats[5]);
        assertEquals(-1, hero.checkLevelUp());
    }

    private static boolean ready(final int index) {
        return Game.objects[index].hasFlag(GameObject.READY);
    }

    @Test
    public void enemiesWakeByTheirRules() {
        for (int i = 1; i <= 6; ++i) {
            // Copies each enemy's attrs[16] into stats[16], so each starts from its own set value.
            Game.objects[i].stats[16] = Game.objects[i].attrs[16];
        }
        frames(1);
        assertTrue(ready(1) && ready(3));
        assertFalse(ready(2) || ready(4) || ready(5) || ready(6));
        // Moving the hero to this spot wakes enemy 2 on the next frame.
        place(0, 520, 392);
        frames(1);
        assertTrue(ready(2));
        // Enemy 4 wakes only after 100 frames in all.
        frames(98);
        assertFalse(ready(4));
        frames(1);
        assertTrue(ready(4));
        assertFalse(ready(6));
        // Clearing counters[10] wakes enemy 6, and taking enemy 3's stats[2] to zero wakes enemy
        // 5.
        Game.counters[10] = 0;
        frames(1);
        assertTrue(ready(6));
        assertFalse(ready(5));
        Game.objects[3].stats[2] = 0;
        frames(20);
        assertTrue(ready(5));
    }

    @Test
    public void anEnemyDodgesByItsChanceAndDefends() {
        final Hero enemy = enemyInFront(200);
        // The test relies on these two values to make the enemy dodge within six frames of the key
        // press.
        enemy.stats[29] = 300;
        enemy.stats[30] = 0;
        boolean dodged = false;
        game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 6; ++i) {
            frames(1);
            dodged |= enemy.attrs[3] == 6;
        }
        assertTrue(dodged);
        // The dodge leaves stats[2] at 200 and shows a text over the enemy.
        assertEquals(200, enemy.stats[2]);
        assertTrue(shows(enemy, "\u9632\u5fa1"));
    }

    @Test
    public void deadEnemiesAreHiddenUnmarkedCountedAndDropPotions() {
        for (int i = 1; i <= 6; ++i) {
            Game.objects[i].setFlag(GameObject.READY);
            Game.objects[i].stats[2] = 0;
        }
        frames(20);
        int red = 0;
        int blue = 0;
        for (int i = 1; i <= 6; ++i) {
            final GameObject enemy = Game.objects[i];
            assertTrue(enemy.hasFlag(GameObject.HIDDEN));
            // Each dead enemy's layer-2 mark is cleared, and the counter picked by its stats[15]
            // is reset to 0.
            assertEquals(Direction.dirNone, Map.getLayer(2, enemy.attrs[8], enemy.attrs[9]));
            assertEquals(0, Game.counters[enemy.stats[15]]);
        }
        assertEquals(5, Game.counters[71]);
        // Each potion picked up adds one text on the hero, so the counts of the two pickup texts
        // must match the potion totals.
        for (int i = 0; i < Game.hero.damageTexts.size(); ++i) {
            final String text = ((String[])Game.hero.damageTexts.elementAt(i))[0];
            red += text.equals("\u83b7\u5f97\u7ea2\u836f+1") ? 1 : 0;
            blue += text.equals("\u83b7\u5f97\u84dd\u836f+1") ? 1 : 0;
        }
        assertEquals(red, Game.hero.redPotions);
        assertEquals(blue, Game.hero.bluePotions);
    }
}
