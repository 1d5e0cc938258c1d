/*
 * Maps check numbers to Android permissions and tests them in the order given, stopping at the
 * first one the app lacks.
 */
package com.facebook.ads.internal.adloader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdLoadError;

/**
 * Checks that the app holds the permissions a load needs.
 */
class AdRequestValidator {
    /** By check number: 0 INTERNET, 1 ACCESS_NETWORK_STATE. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * @return an error for the first permission of the given checks that the app does not hold,
     * or null when it holds them all
     */
    static AdLoadError validate(Context context, Integer... checks) {
        // Each check indexes PERMISSIONS, so only 0 and 1 are valid; any other number throws
        // ArrayIndexOutOfBoundsException, a null Integer throws on unboxing, and no checks at all
        // returns null.
        for (Integer check : checks) {
            String permission = PERMISSIONS[check];
            // Example: checks 0 and 1 with only INTERNET granted return MISSING_PERMISSION naming
            // ACCESS_NETWORK_STATE, as the interstitial test expects.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return new AdLoadError(AdErrorType.MISSING_PERMISSION,
                        "Missing permission: " + permission);
            }
        }
        return null;
    }
}
