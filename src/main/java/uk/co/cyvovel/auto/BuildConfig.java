package uk.co.cyvovel.auto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uk.co.cyvovel.tube";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tube";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.4.0";
    public static final boolean TUBE = true;
}
