package listener;

/** Told when the technician's key shortcut asks for the setup screen. */
public interface SetupListener {
    void onSetupRequested();
}
