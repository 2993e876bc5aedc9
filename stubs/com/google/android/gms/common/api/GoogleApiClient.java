// Stand-in for Google Play services' GoogleApiClient (no network): only a type, for a field the
// app declares and never sets.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
