package mdm.simplifyd.systems;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mdm.simplifyd.systems";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.10.2";
    public static final int VERSION_CODE = 18;
    public static final String DEFAULT_SERVER_URL = "https://api.mdm.example";
}
