// Stand-in for Google Play services' ConnectionResult, the reason a GoogleApiClient failed to
// connect. The stand-in client never fails, so nothing is made of this type. The real one lives in
// the Play services host program and is not available here.
package com.google.android.gms.common;

public final class ConnectionResult {
}
