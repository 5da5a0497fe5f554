package app.lock;

import android.content.Intent;

import com.welbemex.tvclient.ui.PairingActivity;
import com.welbemex.tvclient.ui.SetupActivity;

import java.util.LinkedHashSet;

/**
 * One runnable for several small tasks; {@code kind} picks the task and {@code target} is its subject.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case casts target to its own type, so kind and target must be posted as a matching
        // pair; an unlisted kind does nothing.
        switch (this.kind) {
            case 0:
                String key = (String) this.target;
                LinkedHashSet pendingKeys = ImageCache.pending;
                // Dropping the key from pending lets a later download of the same id and hash
                // start again, because download skips keys already in the set.
                pendingKeys.remove(key);
                return;
            case 1:
                PairingActivity pairingActivity = (PairingActivity) this.target;
                pairingActivity.startActivity(new Intent(pairingActivity, (Class<?>) SetupActivity.class).addFlags(268468224));
                pairingActivity.finish();
                return;
            case 2:
                SetupActivity setupActivity = (SetupActivity) this.target;
                setupActivity.updateStatus();
                return;
        }
    }
}
