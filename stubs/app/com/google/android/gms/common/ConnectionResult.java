package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the device's location needs no connection, so the
 * stand-in client never fails and never hands one out. The code only names the type.
 */
public class ConnectionResult {
}
