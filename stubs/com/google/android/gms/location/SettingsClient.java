// Stand-in for Google Play services' SettingsClient, which checks the device's location settings.
// The project only declares a field of this type and calls no member. The real one lives in the
// Play services host program and is not available here.
package com.google.android.gms.location;

public final class SettingsClient {
}
