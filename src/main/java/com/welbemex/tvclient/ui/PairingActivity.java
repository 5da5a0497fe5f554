package com.welbemex.tvclient.ui;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.tvclient.ui.ActivityClickListener;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.Prefs;

import kotlin.text.StringsKt;

/**
 * Pairing screen: server URL and pairing code, plus a prompt for the draw-over-apps permission
 * when it is missing.
 */
public final class PairingActivity extends Activity {
    public static final int CLASS_INIT;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView statusText;
    public EditText codeInput;
    public Button overlayButton;

    public EditText serverInput;

    static {
        CLASS_INIT = 0;
    }

    /**
     * Works only after onCreate has bound the views. Before that it ends in Intrinsics's
     * uninitialized-property exception or a NullPointerException.
     */
    public final void setStatus(String text) {
        TextView textView = this.statusText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusText");
            throw null;
        }
        textView.setText(text);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-checked on resume so the overlay prompt hides once the permission is granted.
        boolean canDraw = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
        Button button = this.overlayButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overlayButton");
            throw null;
        }
        button.setVisibility(canDraw ? View.GONE : View.VISIBLE);
        // The info panel uses the same check as the button, so both hide together.
        findViewById(R.id.infoOverlay).setVisibility(canDraw ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs prefs = Prefs.INSTANCE;
        // Prefs must be initialised before getServerUrl is read below.
        prefs.init(this);
        // Must come before every findViewById; without the layout the lookups return null.
        setContentView(R.layout.activity_pairing);

        View serverView = findViewById(R.id.pairServerInput);
        Intrinsics.checkNotNullExpressionValue(serverView, "findViewById(...)");
        this.serverInput = (EditText) serverView;
        View codeView = findViewById(R.id.pairCodeInput);
        Intrinsics.checkNotNullExpressionValue(codeView, "findViewById(...)");
        this.codeInput = (EditText) codeView;
        View statusView = findViewById(R.id.statusText);
        Intrinsics.checkNotNullExpressionValue(statusView, "findViewById(...)");
        this.statusText = (TextView) statusView;
        View overlayView = findViewById(R.id.overlayButton);
        Intrinsics.checkNotNullExpressionValue(overlayView, "findViewById(...)");
        this.overlayButton = (Button) overlayView;

        TextView textView = serverInput;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serverInput");
            throw null;
        }
        String savedUrl = prefs.getServerUrl();
        // A blank saved URL puts a placeholder in the field instead of leaving it empty.
        textView.setText(StringsKt.isBlank(savedUrl) ? "https://server.example" : savedUrl);

        Intent intent = getIntent();
        if (intent != null) {
            String stringExtra = intent.getStringExtra("reason");
            // A missing or blank "reason" extra leaves the status text as the layout set it.
            String reason = stringExtra != null && !StringsKt.isBlank(stringExtra) ? stringExtra : null;
            if (reason != null) {
                TextView statusField = statusText;
                if (statusField == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }
                statusField.setText(reason);
            }
        }

        Button btnPair = findViewById(R.id.btnPair);
        btnPair.setOnClickListener(new ActivityClickListener(this, 0));
        Button overlayButton = this.overlayButton;

        if (overlayButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overlayButton");
            throw null;
        }
        overlayButton.setOnClickListener(new ActivityClickListener(this, 1));

        TextView versionText = (TextView) findViewById(R.id.versionText);
        // The version is a literal, so it changes only when this string is edited.
        versionText.setText(getString(R.string.pair_version, Build.MANUFACTURER + " " + Build.MODEL, "3.3.0"));

        TextView serverInput = this.serverInput;
        if (serverInput == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serverInput");
            throw null;
        }
        // Focus starts on the server field, so the remote's first D-pad input lands there.
        serverInput.requestFocus();
    }
}
