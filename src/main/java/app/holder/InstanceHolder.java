package app.holder;

public final class InstanceHolder {

    /**
     * Created eagerly at class initialization, so every thread sees this same instance.
     */
    public static final InstanceHolder instance = new InstanceHolder();
    /**
     * Starts at -1 and is not final.
     */
    public static int sentinel = -1;
}
