// Stands in for com.google.android.gms.common.ConnectionResult (Google Play services).
// A plain stand-in, not the real library: only the constant the app uses.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
