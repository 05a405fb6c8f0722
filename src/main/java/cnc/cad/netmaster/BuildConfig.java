package cnc.cad.netmaster;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cnc.cad.netmaster";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30603;
  public static final String VERSION_NAME = "3.6.3";
}
