package app.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.r_2;
import androidx.emoji2.text.u_2;
import androidx.lifecycle.x_2;

import com.welbemex.tvclient.ui.PairingActivity;
import com.welbemex.tvclient.ui.SetupActivity;

import fonts.FontHelper;

import menu.MenuEntry;

import provider.FontResult;

import support.LoaderCallback;
import support.Utils;

import text.search.MatchRequest;

import toolbar.ExpandedPresenter;

import tracing.Sections;
import tracing.TraceConfig;

import typeface.TypefaceFactory;

import java.nio.MappedByteBuffer;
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
        // pair; any unlisted kind falls to the default case.
        switch (this.kind) {
            case 0:
                String key = (String) this.target;
                LinkedHashSet linkedHashSet = ImageCache.pending;
                // Dropping the key from pending lets a later download of the same id and hash
                // start again, because download skips keys already in the set.
                linkedHashSet.remove(key);
                return;
            case 1:
                int flags = PairingActivity.REQUEST_FLAGS;
                PairingActivity pairingActivity = (PairingActivity) this.target;
                pairingActivity.startActivity(new Intent(pairingActivity, (Class<?>) SetupActivity.class).addFlags(268468224));
                pairingActivity.finish();
                return;
            case 2:
                SetupActivity setupActivity = (SetupActivity) this.target;
                int setupFlags = SetupActivity.REQUEST_FLAGS;
                setupActivity.updateStatus();
                return;
            case 3:
                r_2 loader = (r_2) this.target;
                // Returns without loading when h is already null under d; h is read again under d
                // before each callback below.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontResult fontResult = loader.c();
                    int resultCode = fontResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result code other than 0 becomes an exception here, so it is reported
                    // through onFailed in the catch below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    u_2 metadata;
                    try {
                        int traceLevel = TraceConfig.level;
                        Sections.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontHelper fontHelper = loader.c_2;
                        Context context = loader.a;
                        fontHelper.getClass();
                        Typeface typeface = TypefaceFactory.IMPL.create(context, new FontResult[]{fontResult}, 0);
                        MappedByteBuffer buffer = LoaderCallback.mapFile(loader.a, fontResult.uri);
                        // Both the typeface and the mapped file are required; if either is
                        // missing, it is reported as a failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Sections.begin("EmojiCompat.MetadataRepo.create");
                            metadata = new u_2(typeface, Utils.readMetadata(buffer));
                        } finally {
                            // Each begin is paired with an end in finally, so the trace sections
                            // close even when creation throws.
                            Sections.end();
                        }
                    } finally {
                        Sections.end();
                    }
                    synchronized (loader.d) {
                        LoaderCallback callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    // a() runs after the callback on both the success and the failure path.
                    loader.a();
                } catch (Throwable th) {
                    synchronized (loader.d) {
                        LoaderCallback callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(th);
                        }
                    }
                    loader.a();
                }
                return;
            case 4:
                x_2 owner = (x_2) this.target;
                int resumedCount = owner.b;
                androidx.lifecycle.r_2 registry = owner.f;
                // ON_PAUSE is dispatched only when b is 0, and c is set first, so the ON_STOP
                // check below can pass in the same run.
                if (resumedCount == 0) {
                    owner.c = true;
                    registry.d(androidx.lifecycle.j_2.ON_PAUSE);
                }
                // ON_STOP also needs a to be 0; d is set only after ON_STOP is dispatched.
                if (owner.a == 0 && owner.c) {
                    registry.d(androidx.lifecycle.j_2.ON_STOP);
                    owner.d = true;
                    return;
                }
                return;
            case 5:
                ExpandedPresenter presenter = ((Toolbar) this.target).J;
                MenuEntry item = presenter == null ? null : presenter.expandedItem;
                // Nothing is collapsed when there is no presenter or no expanded item.
                if (item == null) {
                    return;
                }
                item.collapseActionView();
                return;
            default:
                ((MatchRequest) this.target).getClass();
                return;
        }
    }
}
