/*
 * Drives the player actor. It keeps level, experience, gold, life and magic in the inherited stats
 * array, reads keys into a pending action and facing, and runs both the attack combo and a magic
 * power-up that multiplies attack power. Each update clears attackState, and on screen state 4
 * chooseAction fills attackState and pendingDir. onEnter and onMove turn those into states, and
 * onAttack steps the combo once its animation ends. attackNearby hits overlapping objects by
 * calling their attackTarget with this hero, and gainExp feeds checkLevelUp, which calls setLevel.
 * save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero2 extends Actor
{
    public Hero2()
    {
	// Every Hero2 shares the static stateTable as its skill table. Rows are picked by attrs[3] and
	// columns by the facing in attrs[15].
	skills = stateTable;
    }
    
    /**
     * stats must exist before super.initStats(). stats[10] must be set before setLevel, which
     * adds the level bonus on top: level 1 gives attack power 80 + 10 = 90, life 1500, magic 800
     * and stats[16] = 10.
     */
    public final void initStats()
    {
	// load rebuilds both records from the stream, so these starting values of 500 only matter for
	// a fresh hero.
	magicStat = new ProgressRecord(0);
	magicStat.setValue(magicStat.slot, 500);
	
	lifeStat = new ProgressRecord(1);
	lifeStat.setValue(1, 500);
	
	// Index 23, the gold total, is the highest index used, hence 24 slots.
	stats = new int[24];
	super.initStats();
	
	stats[9] = attrs[16];
	stats[18] = attrs[17];
	stats[10] = 80;
	// stats[7] is the experience counter that gainExp adds to and checkLevelUp spends. It is
	// separate from stats[22], which getExp returns.
	stats[7] = 0;
	stats[1] = attrs[26];
	stats[22] = 0;
	stats[23] = 0;
	stats[17] = 5;
	stats[20] = 100;
	setLevel((short)1, true);
	// These two are set after setLevel. stats[21] = -1 starts the hero with no effect animation,
	// as draw expects.
	stats[19] = 15;
	stats[21] = -1;
    }
    
    public final void setExp(int pExp)
    {
	stats[22] = pExp;
    }
    
    public final void addExp(int pExp)
    {
	stats[22] += pExp;
    }
    
    public final void addGold(int pGold)
    {
	stats[23] += pGold;
    }
    
    public final void setGold(int pGold)
    {
	stats[23] = pGold;
    }
    
    public final void addRedPotions(int pCount)
    {
	redPotions += pCount;
    }
    
    public final void addBluePotions(int pCount)
    {
	bluePotions += pCount;
    }
    
    public final int getExp()
    {
	return stats[22];
    }
    
    public final int getGold()
    {
	return stats[23];
    }
    
    public final String getMagicLabel()
    {
	return new StringBuffer().append("\u9b54\u6cd5+").append(magicStat.getValue(0)).toString();
    }
    
    public final String getLifeLabel()
    {
	return new StringBuffer().append("\u751f\u547d+").append(lifeStat.getValue(lifeStat.slot)).toString();
    }
    
    public final int getLifeLevel()
    {
	return lifeStat.getValue(lifeStat.slot);
    }
    
    public final int getMagicLevel()
    {
	return magicStat.getValue(magicStat.slot);
    }
    
    public final boolean isLifeLow()
    {
	// True whenever current life stats[2] is below its maximum stats[3], not only when life is
	// nearly empty; setLevel refills the two to equal values. isMagicLow compares stats[4] and
	// stats[5] the same way.
	if(stats[2] < stats[3])
	    return true;
	return false;
    }
    
    public final boolean isMagicLow()
    {
	if(stats[4] < stats[5])
	    return true;
	return false;
    }
    
    public final int getMagicCurrent()
    {
	return stats[4];
    }
    
    public final int getLifeCurrent()
    {
	return stats[2];
    }
    
    public final int getDefensePower()
    {
	return stats[11];
    }
    
    public final Sprite draw(Graphics g, int viewX, int viewY)
    {
	// stats[21] >= 0 means an effect animation is playing. A position of {0, 0} ends it.
	if(stats[21] >= 0)
	{
	    Sprite s = CharacterTable.entries[6];
	    s.advanceFrame(stats[21], effectPos);
	    if(effectPos[0] == 0 && effectPos[1] == 0)
		stats[21] = -1;
	    else
		s.draw(g, stats[21], effectPos[0], viewX, viewY, false);
	}
	Sprite result = super.draw(g, viewX, viewY);
	// The level-up banner flag drops once levelUpPos is back at {0, 0}, the same end marker used
	// for effectPos.
	if(showLevelUp && levelUpPos[0] == 0 && levelUpPos[1] == 0)
	    showLevelUp = false;
	return result;
    }
    
    public final boolean attackTarget(Actor pActor)
    {
	// The attacker passes itself as pActor, so damage comes from the attacker's stats[10] against
	// this hero's stats[11]. Only states 0, 3, 4, 8 and 9 can be hit, and during a power-up
	// nothing lands; false means the hit was ignored.
	switch(attrs[3])
	{
	case 0: // '\0'
	case 3: // '\003'
	case 4: // '\004'
	case 8: // '\b'
	case 9: // '\t'
	    if(powerUp)
		return false;
	    calcDamage(pActor.stats[10], stats[11], pActor);
	    if(hasFlag(GameObject.DEAD))
		setState((short)7);
	    else
		setState((short)5);
	    return true;
	}
	return false;
    }
    
    public final void setState(short pState)
    {
	// State 7 is the death chosen in attackTarget. It is the only state that skips the
	// step.
	if(pState != 7)
	    setPhase((short)50);
	// Any state change ends a power-up and restores the saved attack power, so the fivefold boost
	// never outlives a state.
	if(powerUp)
	{
	    powerUp = false;
	    stats[10] = savedAttackPower;
	}
	super.setState(pState);
	// attacked = true stops onAttack from adding defense into counts[1] until attackNearby reports
	// again.
	attacked = true;
    }
    
    public final void chooseSkill()
    {
	// The animation comes from stateTable row attrs[3], column attrs[15]. Example: state 3 facing
	// 2 gives animation 1.
	super.setAnimation(stateTable[attrs[3]][attrs[15] + 0]);
    }
    
    public final boolean update()
    {
	if(!hasFlag(GameObject.DEAD) && !hasFlag(GameObject.HIDDEN))
	{
	    // attackState is cleared every tick, so an action lasts only while chooseAction keeps
	    // seeing its keys. Keys are read only on screen state 4 and only while the magicMask bit
	    // in attrs[2] is clear.
	    attackState = -1;
	    if(Game.screenState == 4 && (attrs[2] & magicMask) != magicMask)
		chooseAction();
	}
	// idleTicks is static, and each hit in attackNearby sets it back to zero. After more than 48
	// updates with no hit and no power-up, the combo count drops to 0; the post-increment compares
	// the old value, so the reset starts when it reads 49.
	if(!powerUp && idleTicks++ > 48)
	    comboCount = 0;
	if(super.update())
	    return true;
	return false;
    }
    
    public final void resetFrame()
    {
	super.resetFrame();
    }
    
    public final void onEnter()
    {
	// The pending facing is applied before the state changes. attackState 1 enters state 3, 2
	// enters state 4, and any other value leaves the state alone.
	if(pendingDir != Direction.dirNone)
	{
	    if(attrs[15] != pendingDir)
		setDirection(pendingDir);
	}
	switch(attackState)
	{
	case 1: // '\001'
	    setState((short)3);
	    break;

	case 2: // '\002'
	    setState((short)4);
	    break;
	}
    }
    
    public final void castSpell()
    {
	if(powerUp)
	    return;
	// A spell costs 200 magic. With 150 left it only shows a floating message; with 250 it leaves
	// 50.
	if(stats[4] - 200 < 0)
	{
	    addFloatText(-1, "\u9b54\u6CD5\u4E0D\u8DB3\uFF01");
	    return;
	}
	stats[4] -= 200;
	attackState = 4;
	// setState must run before powerUp is set: setState ends any power-up by writing savedAttackPower
	// back into stats[10], so the reverse order would undo the fresh boost at once.
	setState((short)4);
	setAnimation(stateTable[11][0]);
	// savedAttackPower must be taken before the multiply, because setState and onAttack restore it
	// when the power-up ends. Example: attack power 90 becomes 450 and later returns to 90.
	savedAttackPower = stats[10];
	stats[10] *= 5;
	powerUp = true;
    }
    
    public final void onMove()
    {
	// With no action (-1) the hero goes to state 0, and with 2 to state 4. Only in state 3 does it
	// turn to the pending facing and step forward through tryMove.
	switch(attackState)
	{
	case -1: 
	    setState((short)0);
	    break;

	case 2: // '\002'
	    setState((short)4);
	    break;
	}
	if(attrs[3] != 3)
	    return;
	if(pendingDir != Direction.dirNone)
	{
	    if(attrs[15] != pendingDir)
		setDirection(pendingDir);
	}
	tryMove(attrs[15]);
    }
    
    public final void onAttack()
    {
	// While attacked is false, each call adds getDefense into counts[1]. On the attack frame the
	// hero lunges, and attackNearby decides attacked for the calls that follow.
	visits++;
	if(!attacked && getDefense() > 0)
	    counts[1] += getDefense();
	if(isAttackFrame())
	{
	    lunge();
	    attacked = attackNearby();
	}
	// Only state 4 reacts when the animation ends. A power-up ends in state 0 with attack power
	// restored; otherwise the combo advances or ends.
	if(attrs[3] != 4)
	    return;
	if(isAnimationDone())
	{
	    attacked = true;
	    if(powerUp)
	    {
		powerUp = false;
		stats[10] = savedAttackPower;
		setState((short)0);
	    } else
	    {
		// A queued attack restarts the chain at stage 0. Each stage draws stateTable rows 8 and 9
		// in turn, and once comboStage passes 1 the chain ends in state 0.
		if(Game.attackQueued)
		{
		    attackState = 3;
		    comboStage = 0;
		    Game.attackQueued = false;
		}
		if(attackState == 3)
		{
		    if(comboStage > 1)
		    {
			KeyState.reset();
			comboStage = 0;
			setState((short)0);
		    } else
		    {
			setState((short)4);
			setAnimation(stateTable[8 + comboStage][0]);
			comboStage++;
		    }
		} else
		{
		    setState((short)0);
		}
	    }
	}
	super.onAttack();
    }
    
    public final void onHurt()
    {
	if(isAnimationDone())
	{
	    // When the hurt animation ends, stance 0 returns to state 0. In either case stance and
	    // comboStage go back to 0, so a hit breaks the combo.
	    if(stance == 0)
		setState((short)0);
	    stance = 0;
	    comboStage = 0;
	}
    }
    
    public final int checkLevelUp()
    {
	short levelUp = -1;
	// Levels up as many times as the counter allows and carries the remainder. Example: at level 1
	// with stats[7] = 100 and stats[16] = 10, it spends 10 and reaches level 2 with threshold 80,
	// spends 80 and reaches level 3 with threshold 150, and keeps 10. It returns the last new
	// level, or -1 if none. The stats[16] > 0 test stops an endless loop on a zero threshold.
	for(; stats[7] >= stats[16] && stats[16] > 0; showLevelUp = true)
	{
	    stats[7] -= stats[16];
	    levelUp = (short)(stats[6] + 1);
	    addFloatText(0, new StringBuffer().append("\u5347\u81F3").append(levelUp).append("\u7EA7").toString());
	    setLevel(levelUp, false);
	}

	return levelUp;
    }
    
    /**
     * Leaving a level first takes off that level's attack power and defense bonus, so bonuses
     * never stack. Going from level 2 to 3 removes 15 attack power and 5 defense, then adds 20 and
     * 10, and sets stats[16] to 10 + 2*70 = 150.
     */
    public final void setLevel(short pLevel, boolean pInit)
    {
	short level = (short)(pLevel - 1);
	if(pInit)
	{
	    stats[3] = stats[2] = 1500;
	    stats[5] = stats[4] = 800;
	} else
	{
	    int prevLevel = stats[6] - 1;
	    stats[10] -= 10 + prevLevel * 5;
	    stats[11] -= 0 + prevLevel * 5;
	}
	stats[10] += 10 + level * 5;
	stats[11] += 0 + level * 5;
	stats[16] = 10 + level * 70;
	stats[6] = level + 1;
	// Life and magic maxima grow by (level - 1) * 100 on every call and are not taken off first.
	// From 1500 life, level 2 gives 1600 and level 3 gives 1800, and both values are then
	// refilled.
	stats[3] += level * 100;
	stats[5] += level * 100;
	stats[2] = stats[3];
	stats[4] = stats[5];
    }
    
    public final boolean attackNearby()
    {
	boolean attacked = false;
	// A target is hit only if it is ready, the lowest bit of its type's Game.objFlags is set, it
	// is neither dead nor hidden, its hit box meets this hero's attack box and its position is
	// within Npc.RANGE. Returns true if any target's attackTarget accepted the hit.
	short attackBox[] = getAttackArea();
	for(int i = 0; i < Game.objectCount; i++)
	{
	    GameObject pObject;
	    if((pObject = Game.objects[Game.order[i]]) == null || !pObject.hasFlag(GameObject.READY) || (Game.objFlags[pObject.attrs[0]] & 1) != 1 || pObject.hasFlag(GameObject.DEAD) || pObject.hasFlag(GameObject.HIDDEN))
		continue;
	    short hitBox[] = pObject.getHitBox();
	    if(!Game.intersects(attackBox, hitBox) || !Game.inRange(pObject.attrs[8], pObject.attrs[9], Npc.RANGE))
		continue;
	    if((pObject instanceof Actor))
	    {
		if(idleTicks < 48)
		    comboCount++;
		idleTicks = 0;
	    }
	    if(((Actor)pObject).attackTarget(this))
		attacked = true;
	}

	return attacked;
    }
    
    public final void drawHud(Graphics g)
    {
	// Both images load on the first call and are kept. Nothing is drawn while comboCount is 0 or
	// less.
	if(comboLabel == null)
	{
	    comboLabel = Game.loadImage("zhan");
	    comboLabelWidth = comboLabel.getWidth();
	}
	if(comboImage == null)
	    comboImage = Game.loadImage("num3");
	if(comboCount <= 0)
	{
	    return;
	}
	// Anchor 40 is RIGHT|BOTTOM. The image's right edge sits at x 206, and the combo number ends
	// at 202 - comboLabelWidth, 4 pixels left of it.
	g.drawImage(comboLabel, 206, 52, 40);
	Game.drawText(g, comboImage, String.valueOf(comboCount), 202 - comboLabelWidth, 50, 40, 1, 0, 11);
    }
    
    public final void chooseAction()
    {
	// Key bits 1, 2, 4 and 8 pick facings 2, 3, 0 and 1 with attackState 1, while attack keys keep
	// the current facing. In states 0, 3 and 8 an attack key wins over the direction keys; any
	// other state leaves both values cleared.
	attackState = -1;
	pendingDir = Direction.dirNone;
	switch(attrs[3])
	{
	case 0: // '\0'
	    if(KeyState.isTapped(16384) || KeyState.isDown(16384))
	    {
		attackState = 2;
		pendingDir = attrs[15];
	    } else
	    if(KeyState.isDown(1))
	    {
		attackState = 1;
		pendingDir = 2;
	    } else
	    if(KeyState.isDown(2))
	    {
		attackState = 1;
		pendingDir = 3;
	    } else
	    if(KeyState.isDown(4))
	    {
		attackState = 1;
		pendingDir = 0;
	    } else
	    if(KeyState.isDown(8))
	    {
		attackState = 1;
		pendingDir = 1;
	    }
	    break;

	case 3: // '\003'
	    if(KeyState.isTapped(128) || KeyState.isTapped(16384))
	    {
		attackState = 2;
		pendingDir = attrs[15];
		break;
	    }
	    if(KeyState.isDown(1))
	    {
		attackState = 1;
		pendingDir = 2;
	    } else
	    if(KeyState.isDown(2))
	    {
		attackState = 1;
		pendingDir = 3;
	    } else
	    if(KeyState.isDown(4))
	    {
		attackState = 1;
		pendingDir = 0;
	    } else
	    if(KeyState.isDown(8))
	    {
		attackState = 1;
		pendingDir = 1;
	    }
	    break;

	case 4: // '\004'
	    if(KeyState.isTapped(16384))
	    {
		attackState = 2;
		pendingDir = attrs[15];
	    } else
	    if(KeyState.isDown(16384) || KeyState.isTapped(16384) || Game.attackQueued)
	    {
		attackState = 3;
		pendingDir = attrs[15];
	    }
	    // In state 4 the direction keys are checked after the attack keys, so a held direction
	    // overrides them with attackState 1.
	    if(KeyState.isDown(1))
	    {
		attackState = 1;
		pendingDir = 2;
	    } else
	    if(KeyState.isDown(2))
	    {
		attackState = 1;
		pendingDir = 3;
	    } else
	    if(KeyState.isDown(4))
	    {
		attackState = 1;
		pendingDir = 0;
	    } else
	    if(KeyState.isDown(8))
	    {
		attackState = 1;
		pendingDir = 1;
	    }
	    if(attrs[15] != pendingDir && pendingDir != Direction.dirNone)
	    {
		// setDirection turns and clears counts[0] and counts[1], which are put back afterwards, so
		// turning in this state keeps both timers.
		short prevWalkTimer = counts[1];
		short prevActTimer = counts[0];
		setDirection(pendingDir);
		counts[1] = prevWalkTimer;
		counts[0] = prevActTimer;
	    }
	    break;

	case 8: // '\b'
	    if(KeyState.isDown(16384) || KeyState.isTapped(16384) || KeyState.isTapped(128))
	    {
		attackState = 3;
		pendingDir = attrs[15];
		break;
	    }
	    if(KeyState.isDown(1))
	    {
		attackState = 1;
		pendingDir = 2;
	    } else
	    if(KeyState.isDown(2))
	    {
		attackState = 1;
		pendingDir = 3;
	    } else
	    if(KeyState.isDown(4))
	    {
		attackState = 1;
		pendingDir = 0;
	    } else
	    if(KeyState.isDown(8))
	    {
		attackState = 1;
		pendingDir = 1;
	    }
	    break;
	}
    }
    
    
    public final void gainExp(GameObject pTarget)
    {
	// The reward is the target's stats[7], doubled when doubleExp is on: 30 becomes 60 before
	// checkLevelUp runs.
	int exp = pTarget.stats[7];
	if(doubleExp)
	    exp <<= 1;
	stats[7] += exp;
	checkLevelUp();
    }
    
    public final void save(DataOutputStream dos)
	throws Exception
    {
	// load reads in exactly this order. The marker byte is 1 when extra follows and -1 when it
	// does not. Experience and gold are written twice, once inside stats and once as separate
	// ints; load applies the separate ints last, so they win.
	Game.writeShorts(attrs, dos);
	Game.writeInts(stats, dos);
	if(extra != null)
	{
	    dos.writeByte(1);
	    Game.writeShorts(extra, dos);
	} else
	{
	    dos.writeByte(-1);
	}
	magicStat.save(dos);
	dos.writeInt(getExp());
	lifeStat.save(dos);
	dos.writeInt(getGold());
    }
    
    public final void load(DataInputStream dis)
	throws Exception
    {
	attrs = Game.readShorts(dis);
	stats = Game.readInts(dis);
	int flag = dis.readByte();
	if(flag >= 0)
	    extra = Game.readShorts(dis);
	magicStat = new ProgressRecord(0);
	magicStat.load(dis);
	setExp(dis.readInt());
	lifeStat = new ProgressRecord(1);
	lifeStat.load(dis);
	setGold(dis.readInt());
    }
    
    public final boolean canMove()
    {
	// Only states 0, 2, 3 and 4 allow movement; any other value returns false.
	switch(attrs[3])
	{
	case 0: // '\0'
	case 2: // '\002'
	case 3: // '\003'
	case 4: // '\004'
	    return true;

	case 1: // '\001'
	case 5: // '\005'
	case 6: // '\006'
	case 7: // '\007'
	default:
	    return false;
	}
    }
    
    public final int getAttackPower()
    {
	return stats[10];
    }
    
    /**
     * -1 for none, 1 from direction keys, 2 and 3 from attack keys (3 drives the combo in
     * onAttack), and 4 from castSpell.
     */
    private short attackState;
    // The facing that the keys ask for, -1 for none.
    private short pendingDir = Direction.dirNone;
    /**
     * onHurt sets this back to 0, and so does the end of a chain.
     */
    private int comboStage;
    private short extra[];
    public int redPotions;
    public int bluePotions;
    /**
     * Attack power before the fivefold boost, written back when the power-up ends.
     */
    private int savedAttackPower;
    private boolean powerUp;
    public short levelUpPos[] = new short[2];
    public boolean showLevelUp;
    private short effectPos[] = new short[2];
    private ProgressRecord magicStat;
    private ProgressRecord lifeStat;
    /**
     * Row 11 is the spell animation used by castSpell, and rows 8 and 9 are the combo stages. All
     * four columns of each row are equal, so facing never changes the animation.
     */
    public static final short stateTable[][] = {
        {
	    0, 0, 0, 0
        }, {
	    0, 0, 0, 0
        }, {
	    0, 0, 0, 0
        }, {
	    1, 1, 1, 1
        }, {
	    4, 4, 4, 4
        }, {
	    10, 10, 10, 10
        }, {
	    0, 0, 0, 0
        }, {
	    14, 14, 14, 14
        }, {
	    5, 5, 5, 5
        }, {
	    6, 6, 6, 6
        }, {
	    8, 8, 8, 8
        }, {
	    22, 22, 22, 22
        }
    };
    public static final int magicMask = 1 << GameObject.FLAG_SHIFT + 0;
    public static final int lifeMask = 1 << GameObject.FLAG_SHIFT + 1;
    public static boolean doubleExp = false;
    /**
     * Static, so the combo total is shared across Hero2 instances, and neither the constructor nor
     * initStats resets it.
     */
    public static int comboCount = 0;
    private static int idleTicks;
    private Image comboImage;
    private Image comboLabel;
    private int comboLabelWidth;
}
