// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int nErrorCode, Activity activity, int nRequestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + nErrorCode).create();
    }
}
