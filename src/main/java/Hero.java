/*
 * Runs an actor through wandering (state 3), chasing Game.hero (12), attacking (4), dodging (6),
 * staggering (5) and finishing (7). tick calls updateState, which uses stats[16] to decide when
 * the actor becomes ready; startAction then sets READY. initStats copies combat numbers from attrs
 * into stats once. Range checks, aiming and dodge odds are all measured against Game.hero's
 * position. When the finish animation ends, onFinish may give the hero a potion and wake a linked
 * object.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * -1 means no countdown. Mode 4 loads it from stats[18], and updateState counts it down.
     */
    private int waitTicks = -1;
    /**
     * Once true, updateState stops checking start conditions.
     */
    private boolean ready = false;
    private boolean aimPending = false;
    private boolean guarding = false;
    /**
     * Bit 0x1 is set by startAction. Bit 0x2 is set when READY is set or when the aim animation is
     * finished. The value 3 means both.
     */
    private int stateFlags = 0;
    /**
     * Rows are indexed by state (attrs[3]), columns by the index from chooseSkill. Each entry is
     * passed to setAnimation.
     */
    public static final short[][] SKILL_TABLE;
    
    static {
        SKILL_TABLE = new short[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 3 }, { 4, 4 }, { 7, 7 }, { 0, 0 }, { 15, 15 }, { 1, 1 } };
    }
    
    /**
     * stats[16] selects the start rule: 0 and 3 start at once; 2 starts when its bounds meet
     * Npc.getViewRect(); 4 starts after a wait of stats[18] frames; 5 starts when
     * Game.counters[stats[18]] is not negative; 6 never starts. Mode 4 with stats[18] 3 loads the
     * wait on the first call, counts 2, 1, 0 on the next three, and starts on the fourth. Once
     * stateFlags is 3, only stats[17] equal to 1 still acts, setting ATTACKING on every call.
     */
    public final void updateState() {
        if (this.stateFlags == 3) {
            if (this.stats[17] == 1) {
                this.setFlag(GameObject.ATTACKING);
            }
            return;
        }
        if (this.ready) {
            return;
        }
        if (this.waitTicks > 0) {
            --this.waitTicks;
            if (this.waitTicks <= 0) {
                this.ready = true;
                this.startAction();
            }
            return;
        }
        switch (this.stats[16]) {
            case 0: {
                this.ready = true;
                break;
            }
            case 2: {
                if (Game.intersects(Npc.getViewRect(), this.getBounds())) {
                    this.ready = true;
                }
                break;
            }
            case 3: {
                this.ready = true;
                break;
            }
            case 4: {
                this.waitTicks = this.stats[18];
                break;
            }
            case 5: {
                if (Game.counters[this.stats[18]] >= 0) {
                    this.ready = true;
                }
                break;
            }
            case 6: {
                this.ready = false;
                break;
            }
            default: {
                break;
            }
        }
        if (this.ready) {
            this.startAction();
        }
    }
    
    /**
     * aimPending is cleared before it is tested, so READY is set and stateFlags ends with both
     * bits, 3.
     */
    public final void startAction() {
        this.guarding = false;
        if (!this.guarding) {
            this.stateFlags |= 0x1;
        }
        this.aimPending = false;
        if (this.aimPending) {
            this.setAnimation((short)this.stats[21]);
        }
        else {
            this.setFlag(GameObject.READY);
            this.stateFlags |= 0x2;
        }
    }
    
    /**
     * Called from draw while aimPending is set. A missing sprite counts as finished.
     */
    private void checkAimDone() {
        if (this.sprite != null && this.sprite.isFinished(this.stats[21], this.counts) || this.sprite == null) {
            this.aimPending = false;
            this.stateFlags |= 0x2;
        }
    }
    
    public final void tick() {
        super.tick();
        this.updateState();
    }
    
    public Hero() {
        super.skills = Hero.SKILL_TABLE;
    }
    
    /**
     * stats must be allocated with 33 slots before the base initStats fills the shared ones. The
     * rest are copied or scaled from attrs. Attack stats[10] is 3 × attrs[37], and HP starts full
     * at twice attrs[28], so attrs[28] 25 gives 50 of 50.
     */
    public final void initStats() {
        this.stats = new int[33];
        super.initStats();
        this.stats[16] = this.attrs[16];
        this.stats[17] = this.attrs[17];
        this.stats[18] = this.attrs[18];
        this.stats[19] = this.attrs[19];
        this.stats[20] = this.attrs[20];
        this.stats[21] = this.attrs[21];
        this.stats[10] = 3 * this.attrs[37];
        this.stats[11] = this.attrs[38];
        this.stats[25] = this.attrs[44];
        this.stats[26] = this.attrs[43];
        this.stats[23] = this.attrs[42];
        this.stats[24] = this.attrs[41];
        this.stats[9] = this.attrs[26];
        this.stats[1] = this.attrs[61];
        this.stats[28] = this.attrs[39];
        this.stats[31] = this.attrs[40];
        this.stats[27] = this.attrs[46];
        this.stats[30] = this.attrs[59] * 40;
        this.stats[29] = this.attrs[60];
        this.stats[2] = this.stats[3] = this.attrs[28] << 1;
        this.stats[7] = this.attrs[29];
        this.stats[32] = this.attrs[55] * 40;
        this.stats[13] = this.attrs[33];
        this.stats[14] = this.attrs[32];
        this.stats[12] = this.attrs[31];
        this.stats[15] = this.attrs[35];
    }
    
    /**
     * The attack state uses column attackKind×2 and the hurt state uses stance×2; other states use
     * column 0. States outside the table are ignored, and a column past the row's end leaves the
     * animation unchanged. Example: state 4 with attackKind 0 picks SKILL_TABLE[4][0], which is 4.
     */
    public final void chooseSkill() {
        int index = 0;
        switch (this.attrs[3]) {
            case 4: {
                index = 0 + (this.attackKind << 1);
                break;
            }
            case 5: {
                index = 0 + (this.stance << 1);
                break;
            }
            default: {
                break;
            }
        }
        if (this.attrs[3] >= Hero.SKILL_TABLE.length || this.attrs[3] < 0) {
            return;
        }
        if (this.attrs[3] < 0 && this.attrs[7] > 0) {
            this.setAnimation(this.attrs[7]);
            return;
        }
        if (index < Hero.SKILL_TABLE[this.attrs[3]].length) {
            this.setAnimation(Hero.SKILL_TABLE[this.attrs[3]][index]);
        }
    }
    
    /**
     * Any frame with HP at or below 0 outside state 7 forces state 7. Returns true only when state
     * 12 runs onChase.
     */
    public final boolean update() {
        final boolean handled = super.update();
        if (this.attrs[3] != 7 && this.stats[2] <= 0) {
            this.setState((short)7);
        }
        if (!handled) {
            switch (this.attrs[3]) {
                case 12: {
                    this.onChase();
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Waits out pauseTicks. Then it chases if the hero is inside the range square, and otherwise
     * starts wandering.
     */
    public final void onEnter() {
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
            return;
        }
        if (this.isInHeroRange()) {
            this.setState((short)12);
            return;
        }
        this.setState((short)3);
    }
    
    /**
     * A blocked step turns the actor around and idles it, but the range check still follows, so a
     * nearby hero switches it to chasing. When the animation ends, a new facing comes from
     * Game.randomIndex(4).
     */
    public final void onMove() {
        if (!this.tryMove(this.getMoveDirection())) {
            this.setDirection(this.getReverseDirection());
            this.setState((short)0);
        }
        if (this.isInHeroRange()) {
            this.setState((short)12);
            return;
        }
        if (this.isAnimationDone()) {
            this.setDirection((short)Game.randomIndex(4));
            this.setState((short)0);
        }
    }
    
    public final void onChase() {
        ++super.visits;
        // Re-aims at the hero on the first frame or at animation end, and then at most once every
        // stats[31] frames, as Actor.update counts aimTimer down.
        if ((super.visits == 1 || this.isAnimationDone()) && this.aimTimer == 0) {
            this.setDirection(this.directionTo(Game.hero));
            this.aimTimer = (byte)this.stats[31];
        }
        // Leaving the range square or failing to step drops back to idle, yet the attack checks
        // below still run in the same frame.
        final boolean moved = this.tryMove(this.attrs[15]);
        if (!this.isInHeroRange() || !moved) {
            this.setState((short)0);
        }
        // With attackDelay clear, a stats[27] chance picks attack kind 2 and otherwise kind 0,
        // before attacking with state 4.
        if (this.isInAttackArea() && super.attackDelay == 0) {
            if (Game.chance(this.stats[27])) {
                if (this.isAnimationDone()) {
                    this.attackKind = 2;
                    this.setState((short)4);
                }
            }
            else {
                this.attackKind = 0;
            }
            this.setState((short)4);
            return;
        }
        if (this.isInHeroRange() && super.attackDelay == 0 && Game.chance(this.stats[27]) && this.isAnimationDone()) {
            this.attackKind = 2;
            this.setState((short)4);
        }
    }
    
    /**
     * Until the hit lands, each frame adds the frame's defense value to counts[1]. On attack
     * frames the actor lunges and offers the hit to each entry of Game.npcs. When the animation
     * ends it idles with a 3-frame attackDelay.
     */
    public final void onAttack() {
        super.onAttack();
        if (!super.attacked && this.getDefense() > 0) {
            super.counts[1] += this.getDefense();
        }
        if (this.isAttackFrame()) {
            this.lunge();
            for (int i = 0; i < Game.npcs.length; ++i) {
                this.canAttack(Game.npcs[i]);
            }
        }
        if (this.isAnimationDone()) {
            super.attackDelay = 3;
            this.setState((short)0);
        }
    }
    
    /**
     * Each frame backs away along the reverse facing by the frame's counter value, swapping
     * stats[9] out and back. The first frame queues a float text. When the animation ends, a
     * stats[30] chance counterattacks with kind 0.
     */
    public final void onDefend() {
        ++super.visits;
        if (super.visits == 1) {
            this.addFloatText(-1, "\u9632\u5fa1");
        }
        final short step = (short)this.stats[9];
        this.stats[9] = CharacterTable.entries[this.attrs[6]].getCounter(this.attrs[7], this.counts[0]);
        this.tryMove(this.getReverseDirection());
        this.stats[9] = step;
        if (this.isAnimationDone()) {
            if (Game.chance(this.stats[30])) {
                this.attackKind = 0;
                this.setState((short)4);
                return;
            }
            this.setState((short)0);
        }
    }
    
    /**
     * HP at or below 0 moves to state 7. From the second frame on, the end of the animation
     * returns to idle and clears stance.
     */
    public final void onHurt() {
        ++super.visits;
        if (this.stats[2] <= 0) {
            this.setState((short)7);
        }
        if (super.visits > 1 && this.isAnimationDone()) {
            this.setState((short)0);
            this.stance = 0;
        }
    }
    
    /**
     * When the animation is done, Game.counters[71] is incremented and Game.random(1, 5) gives the
     * hero a red potion on 2 or a blue one on 4. In mode 3, the object found by stats[19] gets
     * ATTACKING, READY and DEFENDING. The layer-2 value at the actor's position is cleared on
     * every frame of this state.
     */
    public final void onFinish() {
        super.onFinish();
        if (this.isAnimationDone()) {
            Game.counters[71]++;
            final int roll;
            if ((roll = Game.random(1, 5)) == 2) {
                Game.hero.addRedPotions(1);
                Game.hero.addFloatText(-1, "\u83b7\u5f97\u7ea2\u836f+1");
            }
            else if (roll == 4) {
                Game.hero.addBluePotions(1);
                Game.hero.addFloatText(-1, "\u83b7\u5f97\u84dd\u836f+1");
            }
            if (!this.ready) {
                this.ready = true;
            }
            final Actor linked;
            if (this.stats[16] == 3 && (linked = (Actor)Game.findObject(this.stats[19])) != null) {
                linked.setFlag(GameObject.ATTACKING);
                linked.setFlag(GameObject.READY);
                linked.setFlag(GameObject.DEFENDING);
            }
        }
        Map.setLayer(2, this.attrs[8], this.attrs[9], Direction.dirNone);
    }
    
    /**
     * Square of side 2×stats[24] centred on this actor. Range 30 at (100,80) gives (70,50,60,60).
     */
    public final boolean isInHeroRange() {
        final short[] array = { (short)(this.attrs[8] - this.stats[24]), (short)(this.attrs[9] - this.stats[24]), (short)(2 * this.stats[24]), (short)(2 * this.stats[24]) };
        return Game.pointInRect(Game.hero.attrs[8], Game.hero.attrs[9], array);
    }
    
    public final boolean isInAttackArea() {
        final short[] array = new short[4];
        // A square stats[26] wide beside this actor on the side it faces. Example: facing 2, range 20
        // at (100,80) gives (90,60,20,20), and facing 3 gives (90,80,20,20). Other facings leave the
        // corner at 0,0.
        switch (this.attrs[15]) {
            case 0: {
                array[0] = (short)(this.attrs[8] - this.stats[26]);
                array[1] = (short)(this.attrs[9] - (this.stats[26] >> 1));
                break;
            }
            case 1: {
                array[0] = this.attrs[8];
                array[1] = (short)(this.attrs[9] - (this.stats[26] >> 1));
                break;
            }
            case 2: {
                array[0] = (short)(this.attrs[8] - (this.stats[26] >> 1));
                array[1] = (short)(this.attrs[9] - this.stats[26]);
                break;
            }
            case 3: {
                array[0] = (short)(this.attrs[8] - (this.stats[26] >> 1));
                array[1] = this.attrs[9];
                break;
            }
            default: {
                System.out.println("isHeroInAttackArea error!");
                break;
            }
        }
        array[2] = (array[3] = (short)this.stats[26]);
        return Game.pointInRect(Game.hero.attrs[8], Game.hero.attrs[9], array);
    }
    
    /**
     * Hits are ignored in states 6 and 1, and in state 5 while attackCooldown is above zero. The
     * dodge chance is stats[29] when facing the hero, a third of it when facing away, and two
     * thirds from the side: 30 gives 30, 10 or 20. A dodge turns toward the attacker and enters
     * state 6.
     */
    public final boolean attackTarget(final Actor attacker) {
        if (this.attrs[3] != 6 && this.attrs[3] != 1 && (this.attrs[3] != 5 || super.attackCooldown <= 0)) {
            int dodgeChance;
            if (this.directionTo(Game.hero) == this.attrs[15]) {
                dodgeChance = this.stats[29];
            }
            else if (this.getReverseDirection() == this.directionTo(Game.hero)) {
                dodgeChance = this.stats[29] / 3;
            }
            else {
                dodgeChance = this.stats[29] / 3 * 2;
            }
            if (Game.chance(dodgeChance)) {
                this.setDirection(this.directionTo(attacker));
                this.setState((short)6);
                return false;
            }
            if (super.attackTarget(attacker) && this.stats[2] > 0) {
                this.setDirection(this.directionTo(attacker));
            }
            return super.attacked;
        }
        return false;
    }
    
    /**
     * Fixed bar at (4,168), 45 pixels wide. The fill is 44×hp/maxHp pixels, so 30 of 60 HP fills
     * 22.
     */
    public final void drawHpBar(final Graphics graphics) {
        final int maxHp = this.stats[3];
        final int hp = this.stats[2];
        graphics.setColor(0);
        graphics.fillRect(4, 168, 45, 5);
        graphics.setColor(16711680);
        graphics.drawRect(4, 168, 45, 5);
        graphics.setColor(16776960);
        graphics.fillRect(5, 169, 44 * hp / maxHp, 4);
    }
    
    public final Sprite draw(final Graphics graphics, final int x, final int y) {
        final Sprite result = super.draw(graphics, x, y);
        if (this.aimPending) {
            this.checkAimDone();
        }
        // The HP bar appears only once this actor has accepted a hit.
        if (super.attacked) {
            this.drawHpBar(graphics);
        }
        return result;
    }
}
