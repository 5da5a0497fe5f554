package listener;

/** Told when another app comes to the front while the TV is locked. */
public interface LockScreenListener {
    void onForeignApp(String packageName);
}
