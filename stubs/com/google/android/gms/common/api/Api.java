// Stand-in for Google Play services' Api, the name of an API that a GoogleApiClient asks for (such
// as LocationServices.API). The real APIs live in the Play services host program and are not
// available here.
package com.google.android.gms.common.api;

public final class Api {
}
