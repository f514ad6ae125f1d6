package com.quamevan.player.common.plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Reads the app's signing certificate.
 */
public class AppInfoUtils {

    /**
     * The digest, by the named algorithm, of the package's first signing certificate as
     * colon-separated uppercase hex; "" when it can't be read.
     */
    public static String getSingInfo(Context context, String packageName, String type) {
        // Any failure gives "" rather than an exception: an unknown package, an unknown algorithm,
        // a null or empty signature array.
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is digested. For "MD5" the 16 bytes give 47 characters,
            // as "AB:01:…".
            byte[] digest = MessageDigest.getInstance(type).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The colon goes before every byte but the first, so there is no trailing
                // separator.
                if (hex.length() > 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
