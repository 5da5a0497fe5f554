/*
 * Takes a LockActivity out of lock-task mode, then either sends its task to the back (mode 0) or
 * finishes the activity (any other mode).
 */
package app.tvclient.ui;

import com.welbemex.tvclient.ui.LockActivity;

public final class LockActivityTask implements Runnable {

    public final LockActivity activity;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final LockActivity lockActivity = activity;
                // Lock-task mode is stopped before the task moves or ends.
                lockActivity.stopLockTaskIfActive();
                lockActivity.moveTaskToBack(true);
                return;
            }
            default: {
                final LockActivity lockActivity = activity;
                lockActivity.stopLockTaskIfActive();
                lockActivity.finish();
                return;
            }
        }
    }

    public LockActivityTask(final LockActivity lockActivity, final int mode) {
        this.mode = mode;
        activity = lockActivity;
    }
}
