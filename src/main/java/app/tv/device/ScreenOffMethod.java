package app.tv.device;

/** How DeviceInfo.setScreenPower reached the panel, in the order it tries. */
public enum ScreenOffMethod {
    CEC_SYSTEM,
    CEC_ROOT,
    ACCESSIBILITY,
    SCREEN_ONLY,
    FAILED
}
