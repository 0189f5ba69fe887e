/*
 * Compile-time constants for a release build with debugging off, a version code of -1 and an empty
 * flavor and version name.
 */
package com.melrotia.config;

public final class BuildConfig2 {
  public static final boolean DEBUG = false;
  public static final String RESOURCE_PACKAGE = "com.melrotia.resources";
  public static final String APPLICATION_ID = "com.melrotia.resources";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
