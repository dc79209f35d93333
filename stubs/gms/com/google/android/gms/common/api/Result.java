// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
