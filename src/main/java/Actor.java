/*
 * Shared logic for characters that move on the tile map and fight, built on GameObject's attrs,
 * stats and counts arrays. Each frame, update dispatches on the state in attrs[3] to hooks that
 * subclasses override: onMove, onAttack, onHurt, onDefend and onFinish. Movement goes through
 * computeStep and tryMove. tryMove lifts the value stored at the actor's position in map layer 2
 * while it tests, writes it back at the resulting position, and falls back to findDetour when the
 * target tile reads 32. Combat runs canAttack, then the target's attackTarget, then calcDamage,
 * then changeHp. Each hit queues a float text, which draw later raises through drawFloatTexts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor extends GameObject {
    /**
     * Counted down once per frame in update while the base update leaves the frame unhandled. Hero
     * uses it to space out re-aiming.
     */
    public byte aimTimer = 0;
    /**
     * Set false on entry to attackTarget and true once a hit passes the refusal checks. Hero reads
     * it to decide whether to draw its HP bar.
     */
    public boolean attacked;
    /**
     * Frames to wait before the next attack. update lowers it to zero, and Hero sets it to 3 when
     * an attack animation ends.
     */
    public short attackDelay = 0;
    public byte attackKind;
    /**
     * On a hit, actors with kind flag 0x2 take this from the attacker's getAttack, and 0x4 kinds
     * reset it to 0. It also picks the hurt animation column in Hero.chooseSkill.
     */
    public byte stance;
    /**
     * Set to 3 after a damaging hit and counted down in update. While it is above zero, Hero
     * refuses hits in state 5.
     */
    public byte attackCooldown = 0;
    public boolean autoRespawn = false;
    /**
     * Actor only compares this with zero in onFinish and never counts it down.
     */
    public byte respawnTimer = 0;
    /**
     * Oldest first. Each element is a two-string array: the text, and its rise offset stored as a
     * decimal string.
     */
    public Vector damageTexts = new Vector();

    public void onMove() {
    }

    /**
     * Tries one step of stats[9] in the given direction and returns whether the step was accepted.
     * curX and curY start at the stored position, and the layer-2 value there is lifted while the
     * tile is tested, so the check does not see it.
     */
    public final boolean tryMove(final int direction) {
        final short startX = this.curX = this.attrs[8];
        final short startY = this.curY = this.attrs[9];
        final int previous = Map.getLayer(2, startX, startY);
        Map.setLayer(2, startX, startY, Direction.dirNone);
        this.computeStep(direction);
        boolean moved = true;
        // When attrs[4] is 100 the tile test is skipped and every step counts as a move.
        if (this.attrs[4] != 100) {
            moved = (Map.getTile(this.curX, this.curY) == 0);
        }
        // A blocked step onto a tile reading 32 gets a second try at the sidestep position from
        // findDetour. That try is accepted only if the tile there reads 0.
        if (!moved && Map.getTile(this.curX, this.curY) == 32) {
            final int[] detour = this.findDetour();
            this.curX = (short)detour[0];
            this.curY = (short)detour[1];
            if (Map.getTile(this.curX, this.curY) == 0) {
                moved = true;
            }
        }
        // On failure curX and curY go back to the stored position, so callers never see a
        // half-made step.
        if (!moved) {
            this.curX = this.attrs[8];
            this.curY = this.attrs[9];
        }
        else {
            this.setPosition(this.curX, this.curY);
        }
        // The lifted layer value lands at the new position after a move and back at the start
        // otherwise.
        Map.setLayer(2, this.curX, this.curY, previous);
        return moved;
    }

    // Scans both ways along the blocking edge for an opening and shifts the target one step toward it.
    private int[] findDetour() {
        final int[] target = new int[2];
        final short x = this.curX;
        final short y = this.curY;
        target[0] = this.attrs[8];
        target[1] = this.attrs[9];
        // scanDir is the facing rotated one way and sideDir the other. The scan walks along
        // scanDir's axis, starting from the blocked target.
        final byte scanDir = Direction.rotateDirectionBack(this.attrs[15]);
        final byte sideDir = Direction.rotateDirection(this.attrs[15]);
        int forward = 0;
        int backward = 0;
        int foundForward = 0;
        // Directions 0 and 1 scan along x, and 2 and 3 along y. Each loop steps outward one tile
        // at a time until it meets a tile that is 0 or has bit 0x40 set.
        if (scanDir != 3 && scanDir != 2) {
            if (scanDir == 0 || scanDir == 1) {
                do {
                    if (scanDir == 1) {
                        ++forward;
                    }
                    else {
                        --forward;
                    }
                    int tile;
                    if (((tile = Map.getTile(x + forward, y)) & 0x40) != 0x0 || tile == 0) {
                        foundForward = 1;
                    }
                } while (foundForward == 0);
                int foundBackward = 0;
                do {
                    if (scanDir == 1) {
                        --backward;
                    }
                    else {
                        ++backward;
                    }
                    int tile;
                    if (((tile = Map.getTile(x + backward, y)) & 0x40) != 0x0 || tile == 0) {
                        foundBackward = 1;
                    }
                } while (foundBackward == 0);
            }
        }
        else {
            int found;
            do {
                if (scanDir == 2) {
                    --forward;
                }
                else {
                    ++forward;
                }
                found = 0;
                int tile;
                if (((tile = Map.getTile(x, y + forward)) & 0x40) != 0x0 || tile == 0) {
                    found = 1;
                }
            } while (found == 0);
            int foundBackward = 0;
            do {
                if (scanDir == 2) {
                    ++backward;
                }
                else {
                    --backward;
                }
                int tile;
                if (((tile = Map.getTile(x, y + backward)) & 0x40) != 0x0 || tile == 0) {
                    foundBackward = 1;
                }
            } while (foundBackward == 0);
        }
        // If the forward opening is at least as far as the backward one, the shift goes one
        // stats[9] step toward sideDir; otherwise it goes toward scanDir. Example: forward 3 and
        // backward -2 give 3 >= 2, so sideDir is used. The shift applies to the stored position,
        // not to the blocked target.
        if (Math.abs(forward) >= Math.abs(backward)) {
            if (sideDir == 0) {
                target[0] -= this.stats[9];
            }
            else if (sideDir == 1) {
                target[0] += this.stats[9];
            }
            else if (sideDir == 3) {
                target[1] += this.stats[9];
            }
            else if (sideDir == 2) {
                target[1] -= this.stats[9];
            }
        }
        else if (scanDir == 0) {
            target[0] -= this.stats[9];
        }
        else if (scanDir == 1) {
            target[0] += this.stats[9];
        }
        else if (scanDir == 3) {
            target[1] += this.stats[9];
        }
        else if (scanDir == 2) {
            target[1] -= this.stats[9];
        }
        return target;
    }

    /**
     * Writes the stepped position into curX and curY, starting from attrs[8] and attrs[9].
     * Directions 0 to 3 mean -x, +x, -y and +y. A step that would reach the map edge is dropped
     * rather than shortened: curX 5 with step 8 stays 5. Any other direction leaves the position
     * unchanged.
     */
    public final void computeStep(final int direction) {
        this.curX = this.attrs[8];
        this.curY = this.attrs[9];
        final int step = this.stats[9];
        switch (direction) {
            case 0: {
                if (this.curX > step) {
                    this.curX -= step;
                }
                break;
            }
            case 1: {
                if (this.curX < Map.getWidth() - step) {
                    this.curX += step;
                }
                break;
            }
            case 2: {
                if (this.curY > step) {
                    this.curY -= step;
                }
                break;
            }
            case 3: {
                if (this.curY < Map.getHeight() - step) {
                    this.curY += step;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setState(final short state) {
        super.setState(state);
        // Entering state 7 restarts the phase. With autoRespawn, respawnTimer 50 makes onFinish
        // respawn instead of hiding.
        if (state == 7) {
            this.setPhase((short)0);
            if (this.autoRespawn) {
                this.respawnTimer = 50;
            }
        }
    }

    /**
     * Float texts are drawn, and so advanced, only while HIDDEN is clear. A hidden actor's texts
     * stay frozen.
     */
    public Sprite draw(final Graphics graphics, final int x, final int y) {
        final Sprite result = super.draw(graphics, x, y);
        if (!this.hasFlag(GameObject.HIDDEN)) {
            this.drawFloatTexts(graphics, x, y);
        }
        return result;
    }

    /**
     * When the base update returns false, states 3 to 7 are handled here and return true. Any
     * other state returns the base result.
     */
    public boolean update() {
        boolean handled;
        // In state 3, the method returns before attackCooldown and attackDelay tick down for that
        // frame.
        if (!(handled = super.update())) {
            if (this.aimTimer > 0) {
                --this.aimTimer;
            }
            switch (this.attrs[3]) {
                case 3: {
                    this.onMove();
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        if (!handled) {
            if (this.attackCooldown > 0) {
                --this.attackCooldown;
            }
            if (this.attackDelay > 0) {
                --this.attackDelay;
            }
            switch (this.attrs[3]) {
                case 4: {
                    this.onAttack();
                    return true;
                }
                case 5: {
                    this.onHurt();
                    return true;
                }
                case 6: {
                    this.onDefend();
                    return true;
                }
                case 7: {
                    this.onFinish();
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Drops to idle state 0 right away unless Game.screenState is 4. Subclasses call this first.
     */
    public void onAttack() {
        if (Game.screenState != 4) {
            this.setState((short)0);
        }
    }

    public void onEnter() {
    }

    /**
     * A hit is offered only when this actor's current attack box overlaps the target's hit box.
     * The target's attackTarget then decides whether the hit is taken.
     */
    public final boolean canAttack(final Actor target) {
        if (Game.intersects(this.getAttackArea(), target.getHitBox())) {
            return target.attackTarget(this);
        }
        return false;
    }

    public void onHurt() {
    }

    /**
     * Stays in state 6 until the animation ends.
     */
    public void onDefend() {
        if (this.isAnimationDone()) {
            this.setState((short)0);
        }
    }

    /**
     * Once the animation is done, a nonzero respawnTimer respawns the actor. Otherwise the actor
     * is hidden, its flags are cleared, and Game.counters[stats[15]] is incremented when stats[15]
     * is 0 or more.
     */
    public void onFinish() {
        if (this.isAnimationDone()) {
            if (this.respawnTimer > 0) {
                this.clearFlag(GameObject.READY);
                this.respawn(true);
                return;
            }
            this.clearFlag(GameObject.DEAD);
            this.setFlag(GameObject.HIDDEN);
            this.clearFlag(GameObject.ATTACKING);
            this.clearFlag(GameObject.READY);
            if (this.stats[15] > -1) {
                Game.counters[this.stats[15]]++;
            }
        }
    }

    public boolean attackTarget(final Actor attacker) {
        this.attacked = false;
        final byte flags = Game.objFlags[this.attrs[0]];
        final boolean special = attacker.hasStatus(32);
        // A special attack (status 32) is refused when the kind flags have neither 0x2 nor 0x4,
        // when this actor is in state 7, or when flags has 0x2 and this actor is in state 5 with
        // stance 2. attacked stays false only on refusal.
        if (special
                && ((flags & 0x2) != 0x2 && (flags & 0x4) != 0x4 || this.attrs[3] == 7 || (flags & 0x2) == 0x2 && this.attrs[3] == 5 && this.stance == 2)) {
            return false;
        }
        boolean critical = false;
        int power;
        // Special attacks take their power only from a Hero2 attacker, doubled on a stats[17]
        // chance. Other special attackers hit with power 0, and normal attacks use
        // attacker.stats[10].
        if (special) {
            if (attacker instanceof Hero2) {
                power = ((Hero2)attacker).getAttackPower();
                if (Game.chance(attacker.stats[17])) {
                    power *= 2;
                    critical = true;
                }
            }
            else {
                power = 0;
            }
        }
        else {
            power = attacker.stats[10];
        }
        // Defense is this actor's stats[11]. Only damage above zero sets the 3-frame cooldown and,
        // for special attacks, the hit reaction.
        if (this.calcDamage(power, this.stats[11], attacker) > 0) {
            this.attackCooldown = 3;
            if (critical) {
                Game.hero.addFloatText(0, "\u81f4\u547d\u4e00\u51fb");
            }
            if (special) {
                this.applyHitReaction(attacker);
            }
        }
        // Reached even when the damage was 0, so attacked is true after every hit that was not
        // refused.
        this.attacked = true;
        return this.attacked;
    }

    /**
     * changeHp sets DEAD once HP reaches 0 or below. A DEAD actor grants the hero experience and
     * enters state 7. A living actor enters state 5, with stance chosen by its kind flags.
     */
    private void applyHitReaction(final Actor attacker) {
        final byte flags = Game.objFlags[this.attrs[0]];
        if (this.hasFlag(GameObject.DEAD)) {
            Game.hero.gainExp(this);
            this.stance = 0;
            this.setState((short)7);
            return;
        }
        final int attack = attacker.getAttack();
        if ((flags & 0x2) == 0x2) {
            this.stance = (byte)attack;
        }
        else if ((flags & 0x4) == 0x4) {
            this.stance = 0;
        }
        this.setState((short)5);
    }

    /**
     * The formula depends on the defender's stats[14] and the attacker's stats[12]. Default
     * defender and default attacker: power is jittered by Game.random(-power/10, power/10), then
     * defense is subtracted. Power 50 gives a jitter range of ±5, and 50 - defense 20 = 30.
     * Defender type 2 treats defense as a percentage: power 40 with defense 30 under attacker type
     * 1 gives 40*(100-15)/100 = 34. Type 1 divides stats[3] by defense, and type 3 gives 0.
     */
    public final int calcDamage(int power, final int defense, final Actor attacker) {
        final int spread = power / 10;
        int damage;
        switch (this.stats[14]) {
            case 1: {
                damage = this.stats[3] / defense;
                break;
            }
            case 2: {
                switch (attacker.stats[12]) {
                    case 1: {
                        damage = power * (100 - (defense >> 1)) / 100;
                        break;
                    }
                    case 2: {
                        damage = this.stats[3] * power * (100 - defense) / 10000;
                        break;
                    }
                    default: {
                        power += Game.random(-spread, spread);
                        damage = power * (100 - defense) / 100;
                        break;
                    }
                }
                break;
            }
            case 3: {
                damage = 0;
                break;
            }
            default: {
                switch (attacker.stats[12]) {
                    case 1: {
                        damage = power;
                        break;
                    }
                    case 2: {
                        damage = this.stats[3] * power / 100;
                        break;
                    }
                    default: {
                        power += Game.random(-spread, spread);
                        damage = power - defense;
                        break;
                    }
                }
                break;
            }
        }
        // A negative result becomes 1, so only an exact 0 deals no damage. That case shows a 0
        // float text over the attacker instead.
        if (damage < 0) {
            damage = 1;
        }
        if (damage > 0) {
            this.changeHp(-damage);
            this.addFloatText(damage, null);
        }
        else if (damage == 0) {
            attacker.addFloatText(damage, null);
        }
        return damage;
    }

    /**
     * Keeps stats[2] within 0..stats[3] and stats[4] within 0..stats[5]. Runs after every HP or MP
     * change.
     */
    public final void clampStats() {
        if (this.stats[2] < 0) {
            this.stats[2] = 0;
        }
        else if (this.stats[2] > this.stats[3]) {
            this.stats[2] = this.stats[3];
        }
        if (this.stats[4] < 0) {
            this.stats[4] = 0;
        }
        else if (this.stats[4] > this.stats[5]) {
            this.stats[4] = this.stats[5];
        }
    }

    /**
     * Negative amounts damage and positive ones heal. DEAD is set before clamping, so a drop to -7
     * marks death and then leaves HP at 0.
     */
    public final void changeHp(final int amount) {
        this.stats[2] += amount;
        if (this.stats[2] <= 0) {
            this.setFlag(GameObject.DEAD);
            if (this instanceof Hero) {
                this.setPhase((short)0);
            }
        }
        this.clampStats();
    }

    public final void changeMp(final int amount) {
        this.stats[4] += amount;
        this.clampStats();
    }

    /**
     * Moves along the facing by the current frame's counter value instead of the normal step, then
     * restores stats[9]. A counter of 0 means no lunge.
     */
    public final void lunge() {
        final short counter;
        if ((counter = (short)this.getCounter()) != 0) {
            final short step = (short)this.stats[9];
            this.stats[9] = counter;
            this.tryMove(this.attrs[15]);
            this.stats[9] = step;
        }
    }

    public final short[] getAttackArea() {
        return this.getArea(this.attrs[6], this.attrs[7], this.counts[0], this.attrs[8], this.attrs[9]);
    }

    /**
     * Reads box type 2 for the animation, action and frame, with x extents in box[0] and box[2].
     * Facing 0 mirrors it unless both extents are 0: (-4, _, 10, _) becomes (-10, _, 4, _). The
     * box is then offset to x, y.
     */
    public final short[] getArea(final short animation, final short action, final short frame, final short x, final short y) {
        short[] box;
        if (((box = CharacterTable.entries[animation].getBox((byte)2, action, frame))[0] != 0 || box[0] != box[2]) && this.attrs[15] == 0) {
            // Mirror the box horizontally for direction 0.
            final short left = (short)-box[0];
            box[0] = (short)-box[2];
            box[2] = left;
        }
        Game.offsetRect(box, x, y);
        return box;
    }

    public final int getAttack() {
        return CharacterTable.entries[this.attrs[6]].getAttack(this.attrs[7], this.counts[0]);
    }

    public final int getDefense() {
        return CharacterTable.entries[this.attrs[6]].getDefense(this.attrs[7], this.counts[0]);
    }

    public final int getCounter() {
        return CharacterTable.entries[this.attrs[6]].getCounter(this.attrs[7], this.counts[0]);
    }

    public final void reset() {
        super.reset();
    }

    /**
     * A null text shows -amount, so damage 12 from calcDamage displays as "-12". Every entry
     * starts at offset 0.
     */
    public final void addFloatText(final int amount, String text) {
        if (text == null) {
            text = String.valueOf(-amount);
        }
        this.damageTexts.addElement(new String[] { text, String.valueOf(0) });
    }

    /**
     * Each drawn call raises a text one step, drawing it 20 + 4 × offset pixels above y. An entry
     * that reaches offset 10 is not stored again and instead triggers removal of element 0.
     */
    public final void drawFloatTexts(final Graphics graphics, final int x, final int y) {
        int expired = 0;
        final int size = this.damageTexts.size();
        for (int index = 0; index < size; ++index) {
            final String[] entry = (String[])this.damageTexts.elementAt(index);
            int offset = Integer.parseInt(entry[1]);
            if (++offset > 0) {
                Game.drawText(graphics, entry[0], x, y - 20 - offset * 4, 33, 15776265, 0);
            }
            if (offset < 10) {
                entry[1] = String.valueOf(offset);
                this.damageTexts.setElementAt(entry, index);
            }
            else {
                expired = 1;
            }
            // Later texts wait until this one has risen by a line.
            if (offset * 4 < graphics.getFont().getHeight()) {
                break;
            }
        }
        if (expired != 0) {
            this.damageTexts.removeElementAt(0);
        }
    }
}
