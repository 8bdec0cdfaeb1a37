/*
 * Holds a single integer resource identifier as a nested constant.
 */
package config;

public final class Resources2 {
  private Resources2() {}
  public static final class Ids {
    private Ids() {}

    public static final int resourceId = 2131689525;
  }
}
