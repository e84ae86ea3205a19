/*
 * Reads signing certificates from an APK file or an installed package, fingerprints them, and
 * compares fingerprints to decide whether an APK is authentic; it also checks whether packages are
 * installed or are system packages. isAuthenticApk drives the flow. getInstalledSignatures and
 * getApkSignatures fetch signatures, getCertificateFingerprint hashes the first certificate of
 * each, and toColonHex formats the digest. Lookup and parse failures come back as null or false
 * rather than being thrown.
 */
package app.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;

public final class SignatureUtils {

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte) 0xAB gives "ffffffab" and only
     * the last two digits are kept, while a single digit gets a leading zero, so 0x05 becomes
     * "05". Pairs are uppercased and joined by colons, so {0x0A, 0xFF} gives "0A:FF".
     */
    public static String toColonHex(byte raw[]) {
        StringBuilder rawRet = new StringBuilder(raw.length * 2);
        for (int i = 0; i < raw.length; i++) {
            String tmp = Integer.toHexString(raw[i]);

            int len = tmp.length();

            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }

            if (len > 2) {
                tmp = tmp.substring(len - 2, len);
            }

            rawRet.append(tmp.toUpperCase());

            if (i < raw.length - 1) {
                rawRet.append(':');
            }
        }
        return rawRet.toString();
    }

    /**
     * Extract signatures from APK
     */
    public static Signature[] getApkSignatures(Context context, Uri installPath) {
        // The APK is read from its cached copy, not from the URI itself; a null packageInfo means
        // that file couldn't be found or parsed.
        String APKPath = getCachedApkPath(context, installPath);
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(APKPath, 64);
        Signature[] Signatures = null;

        if(packageInfo == null) {
            Log.e("InstallerManager", "getAPKSignatures: Couldn't get APK signatures");
            return null;
        }

        Signatures = packageInfo.signatures;
        return Signatures;

    }

    /**
     * Extract signatures of installed APK
     */
    public static Signature[] getInstalledSignatures(Context context, String packageName) {
        // Null here, whether for a missing package or a failed lookup, makes isAuthenticApk fail
        // the check.
        if (!isPackageInstalled(context, packageName)) {
            return null;
        }


        Signature[] Signatures = null;
        try {
            Signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return Signatures;

    }

    /**
     * Extract certificate thumbprint from signature
     */
    public static String getCertificateFingerprint(Signature signature) {
        // Any failure, whether no X.509 factory, unparsable bytes, no SHA256 digest or an encoding
        // error, prints the stack trace and yields null.
        byte[] signatureByte = signature.toByteArray();
        InputStream input = new ByteArrayInputStream(signatureByte);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        if (cf == null) {
            return null;
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        if (c == null) {
            return null;
        }

        String result = null;
        try {
            // thumbprint is the SHA256 of the encoded certificate
            MessageDigest md = MessageDigest.getInstance("SHA256");
            // A SHA-256 digest is 32 bytes, so the result is 32 hex pairs with 31 colons, 95
            // characters in all.
            result = toColonHex(md.digest(c.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getCachedApkPath(Context context, Uri installPath) {
        // Only the last path segment is kept and appended to the app's external files directory;
        // for example a path ending in "/app.apk" becomes that directory plus "/app.apk". The
        // archive is therefore found only if it already sits there under that name.
        String[] parts = installPath.getPath().split("/");
        String fileName = "/" + parts[parts.length - 1];
        return context.getApplicationContext().getExternalFilesDir(null) + fileName;
    }
    /**
     * Check is APK is authentic based on certificate fingerprint.
     *
     * There are two option to check:
     * 1) If the current running app and the APK are signed with the same signature.
     * 2) If the APK fingerprint is in the given set of fingerprints
     */
    public static boolean isAuthenticApk(Context context, Uri installPath, HashSet<String> fingerPrints) {
        // Only the first signature on each side is compared. The APK passes when its fingerprint
        // equals the running app's or is listed in fingerPrints, which is read only when the two
        // differ. Entries must be in toColonHex's uppercase, colon-separated form to match.
        String packageName = context.getPackageName();
        Signature[] currentAppSignatures = getInstalledSignatures(context, packageName);
        Signature[] apkSignatures = getApkSignatures(context, installPath);

        if (currentAppSignatures == null || currentAppSignatures.length == 0) {
            Log.e("InstallerManager", "isAuthenticAPK: Couldn't get appSignature");
            return false;
        }

        if (apkSignatures == null || apkSignatures.length == 0) {
            Log.e("InstallerManager", "isAuthenticAPK: Couldn't get apkSignature");
            return false;
        }

        String currentAppFingerPrint = getCertificateFingerprint(currentAppSignatures[0]);
        String apkFingerPrint = getCertificateFingerprint(apkSignatures[0]);

        return currentAppFingerPrint != null
                && apkFingerPrint != null
                && (currentAppFingerPrint.equals(apkFingerPrint)
                    || fingerPrints.contains(apkFingerPrint));

    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags of 0 fetch only basic info; the call serves purely as an existence test
            // through NameNotFoundException.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
    *   Each package has one or more flags defined in the ApplicationInfo.flags field.
    *   The key part is the FLAG_SYSTEM flag. If a package has this flag — it’s a system app.
    * */
    public static boolean isSystemPackage(Context context, String packageId) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageId, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        // A package that can't be found counts as not a system package.
        return false;
    }

}
