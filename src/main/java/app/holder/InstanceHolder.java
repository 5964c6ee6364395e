package app.holder;

public final class InstanceHolder {

    /**
     * Created eagerly at class initialization, so every thread sees this same instance.
     */
    public static final InstanceHolder instance = new InstanceHolder();
    /**
     * Starts at -1 and is not final.
     */
    public static int env = -1;
    /**
     * The SDK's debug-log switch: 0 keeps debug logs off.
     */
    public static int debugFlag = 0;
}
