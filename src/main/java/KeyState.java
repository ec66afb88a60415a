/**
 * Turns raw key bitmasks into per-sample press edges and double taps. Each sample takes the next
 * value from a six-slot ring between queueHead and queueTail, or the live state when the ring is
 * empty. pressedEdge keeps keys that went down since the previous sample, and tapState holds a key
 * pressed twice within 5 samples. reset clears all of it, isDown reads the live state, isTapped
 * reads the latest edges, and keyToMask maps key codes to mask bits.
 */
public final class KeyState {
    // Key state tracking with a small queue of buffered states and double-tap detection.
    private static int lastState;
    private static int pressedEdge;
    private static int tapState;
    private static int pendingTap;
    private static int tapTimer;
    public static int state;
    private static int[] queue = new int[6];
    private static int queueTail;
    private static int queueHead;

    public static final void reset() {
        lastState = 0;
        pressedEdge = 0;
        tapState = 0;
        pendingTap = 0;
        tapTimer = 0;
        state = 0;

        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }

        queueHead = 0;
        queueTail = 0;
    }

    private static int pollQueue() {
        // Buffered states are consumed first; otherwise the live state is used.
        if (queueTail == queueHead) {
            return state;
        }

        int events = queue[queueHead];
        queueHead = (queueHead + 1) % queue.length;
        return events;
    }

    public static final void sample() {
        // Convert polled hardware state into edge/tap masks.
        int current = pollQueue();
        // Keeps bits set now but not last time: previous 0b0101 and current 0b0110 give 0b0010.
        pressedEdge = ~lastState & current;
        lastState = current;
        tapTimer++;
        if (pressedEdge != 0) {
            // The same key pressed again within 5 samples counts as a double tap.
            if (pendingTap != 0 && tapTimer < 5 && pendingTap == pressedEdge) {
                tapState = pressedEdge;
                pendingTap = 0;
            } else {
                tapTimer = 0;
                tapState = 0;
                pendingTap = pressedEdge;
            }
        } else if (tapState != 0) {
            tapState = 0;
        }
    }

    public static final boolean isDown(int keyMask) {
        return (state & keyMask) != 0;
    }

    public static final boolean isTapped(int keyMask) {
        // A zero mask asks whether no key was newly pressed.
        if (keyMask == 0 && pressedEdge == 0) {
            return true;
        }

        if ((pressedEdge & keyMask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Two codes can share one bit. Unknown codes give 0, which isTapped reads as a question about
     * no new press.
     */
    public static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 32768;

            case 1:
            case 50:
                return 1;

            case 2:
            case 56:
                return 2;

            case 3:
            case 52:
                return 4;

            case 4:
            case 54:
                return 8;

            case 5:
            case 53:
                return 16384;

            case 6:
                return 4096;

            case 7:
                return 8192;

            case 35:
                return 2048;

            case 42:
                return 1024;

            case 48:
                return 16;

            case 49:
                return 32;

            case 51:
                return 64;

            case 55:
                return 256;

            case 57:
                return 512;

            default:
                return 0;
        }
    }
}
