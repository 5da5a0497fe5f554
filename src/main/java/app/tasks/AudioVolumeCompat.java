package app.tasks;

import android.media.AudioManager;

public final class AudioVolumeCompat {
    private AudioVolumeCompat() {}

    /** Whether the music stream is muted (API 23 and later). */
    public static boolean isMuted(AudioManager audioManager) {
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }
}
