/*
 * For kind 1, becomes Game.activeTrigger when the hero stands inside its bounds or when it is
 * already marked activated. On activation it sets every attacking NPC back to idle and resets key
 * input. Kind 0 returns false while disabled, and save writes nothing.
 */
import java.io.DataOutputStream;

public final class Trigger extends GameObject {
    public int kind;
    public boolean activated;
    public int eventIndex;
    
    public Trigger(final int kind) {
        this.activated = false;
        this.kind = kind;
    }
    
    public final boolean update() {
        if (this.kind == 0 && this.isDisabled()) {
            return false;
        }
        if (this.kind == 1 && Game.activeTrigger != this) {
            final short[] area = this.getBounds();
            // Checked each frame until this trigger is active. Taking over from another trigger
            // sets that trigger's eventIndex to -1 and hides this one.
            if (this.activated || Game.pointInBox(Game.hero.attrs[8], Game.hero.attrs[9], area[0], area[1], area[2], area[3])) {
                if (Game.activeTrigger != null && Game.activeTrigger != this) {
                    Game.activeTrigger.eventIndex = -1;
                    this.setFlag(GameObject.HIDDEN);
                }
                // flagOn caches Game.checkFlag(attrs[1]) at the moment of activation.
                Game.flagOn = Game.checkFlag(this.attrs[1]);
                Game.activeTrigger = this;
                Game.triggerIdx = -1;
                for (int i = 0; i < Game.npcs.length; ++i) {
                    if (Game.npcs[i].hasFlag(GameObject.ATTACKING)) {
                        Game.npcs[i].setState((short)0);
                    }
                }
                // Drops buffered samples, edges and pending taps at activation.
                KeyState.reset();
            }
        }
        return true;
    }
    
    public final void save(final DataOutputStream dataOutputStream) {
    }
}
