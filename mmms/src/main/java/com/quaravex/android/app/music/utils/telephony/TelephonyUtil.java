/*
 * Reads the device's line number from TelephonyManager and normalises it. Plus signs are stripped
 * and a leading zero is replaced with 49. An empty string is returned whenever the permission, the
 * service or the number is missing.
 */
package com.quaravex.android.app.music.utils.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.quaravex.android.app.music.application.MmmsApplication;

public final class TelephonyUtil {

    private TelephonyUtil() {
        // private ctr
    }

    public static String getMsisdn(Context context) {
        // The permission is checked against the application instance rather than the passed
        // context. Without READ_SMS the method returns "" and never queries the number.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            String msisdn = telManager.getLine1Number();
            if (msisdn != null) {
                msisdn = msisdn.replaceAll("\\+", "");
                if (msisdn != null) {
                    msisdn = tryAddMsisdnCountryCode(msisdn);
                } else {
                    msisdn = "";
                }
            } else {
                msisdn = "";
            }
            return msisdn;
        }
        return "";
    }

    public static String tryAddMsisdnCountryCode(String msisdn) {
        if (msisdn != null && msisdn.startsWith("0")) {
            // For example, "01701234567" becomes "491701234567". Null, and numbers not starting
            // with 0, pass through unchanged.
            return "49" + msisdn.substring(1);
        } else {
            return msisdn;
        }
    }
}
