package com.welbemex.tvclient;

import app.lock.ImageCache;

import app.tv.device.DeviceInfo;

import android.app.Application;

import com.welbemex.tvclient.data.Prefs;

import java.io.File;

import util.AppUtils;

/**
 * Titik masuk proses: init prefs, status home launcher, dan pemicu
 * LockService kalau sudah terdaftar.
 */
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs must be initialised first, because every Prefs accessor throws while its
        // preferences object is still unset.
        Prefs.INSTANCE.init(this);

        /* Cache media TV di internal files. */
        File mediaDir = new File(getFilesDir(), "tv_media");
        mediaDir.mkdirs();
        ImageCache.dir = mediaDir;

        DeviceInfo.setHomeLauncher(this, Prefs.INSTANCE.isPaired());

        /* LockService dipicu hanya kalau unit sudah terdaftar. */
        if (Prefs.INSTANCE.isPaired()) {
            try {
                // Throwable is swallowed so a failing lock bootstrap cannot crash process start.
                AppUtils.startLockService(this);
            } catch (Throwable ignored) {
            }
        }
    }
}
