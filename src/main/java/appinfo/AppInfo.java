/*
 * Release build constants: debug flag, package name, build type, and version code and name.
 */
package appinfo;

public final class AppInfo {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.example.classroom";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "5.9.2";
}
