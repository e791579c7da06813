package br.com.talrezo.gpos720.emv;

import java.util.EnumSet;
import java.util.Set;

/**
 * The states of the one running transaction. A wait ends once its state has been reached since the
 * last reset, even if the machine has moved on since.
 */
public class EmvStateMachine {
    private static final EmvStateMachine instance = new EmvStateMachine();

    private final Set<EmvState> reached = EnumSet.noneOf(EmvState.class);
    private EmvState current = EmvState.EMV_STATE_APP_INITIAL;
    public volatile EmvState lastState = EmvState.EMV_STATE_APP_INITIAL;

    public static EmvStateMachine getInstance() {
        return instance;
    }

    public static void reset() {
        synchronized (instance) {
            instance.current = EmvState.EMV_STATE_APP_INITIAL;
            instance.lastState = EmvState.EMV_STATE_APP_INITIAL;
            instance.reached.clear();
        }
    }

    public synchronized void setState(EmvState state) {
        lastState = current;
        current = state;
        reached.add(state);
        notifyAll();
    }

    /** Returns false when ms run out, or when the waiting thread is interrupted, first. */
    public synchronized boolean waitForState(EmvState state, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; !reached.contains(state) && left > 0;
                    left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException ignore) {
            // the waiting side gave up
        }
        return reached.contains(state);
    }

    public synchronized boolean wasReached(EmvState state) {
        return reached.contains(state);
    }

    public synchronized boolean isCurrentState(EmvState state) {
        return current == state;
    }
}
