package work.strix.custodydemo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "work.strix.custodydemo.stage";
    public static final String BUILD_TYPE = "stage";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.1.4-stage";
    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.wallet-service.example/api/v1/");
    public static final boolean DEMO_IMAGES_ENABLED = true;
}
