/*
 * Holds the app's custom permission name as a string constant.
 */
package com.ixmevex.hoochat;

public final class Manifest {
  public static final class permission {
    public static final String RONG_ACCESS_RECEIVER="com.ixmevex.hoochat.permission.RONG_ACCESS_RECEIVER";
  }
}
