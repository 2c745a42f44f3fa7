/*
 * Holds the app's JPUSH_MESSAGE permission name as a string constant.
 */
package com.drameto.snack;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.drameto.snack.permission.JPUSH_MESSAGE";
  }
}
