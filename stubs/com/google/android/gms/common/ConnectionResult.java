// Stand-in for Google Play services (a device program that can't be had here): the result codes GoogleUtil reads.
package com.google.android.gms.common;

/**
 * Only two of the library's result codes are defined here.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
