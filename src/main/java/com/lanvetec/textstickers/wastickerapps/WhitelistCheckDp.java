/*
 * Asks the consumer and business WhatsApp packages whether this app's sticker provider authority
 * and a given pack identifier are whitelisted, by querying each package's own whitelist content
 * provider. isWhitelisted runs the per-package check for both packages and requires both to pass.
 * The per-package check first confirms the package is installed and enabled, then resolves its
 * provider, builds a content URI and reads one integer column from the first row.
 */
package com.lanvetec.textstickers.wastickerapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class WhitelistCheckDp {


    /**
     * should match the authority in the manifest of the sticker app
     * */
    private static String STICKER_APP_AUTHORITY =  "com.lanvetec.textstickers.wastickerapps.StickerContentProviderDp";
    private static String CONSUMER_WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static String SMB_WHATSAPP_PACKAGE_NAME = "com.whatsapp.w4b";
    /**
     * Appended to a package name to form that package's provider authority, e.g.
     * com.whatsapp.provider.sticker_whitelist_check.
     */
    private static String CONTENT_PROVIDER = ".provider.sticker_whitelist_check";
    private static String QUERY_PATH = "is_whitelisted";
    private static String QUERY_RESULT_COLUMN_NAME = "result";


    private static final String AUTHORITY_QUERY_PARAM = "authority";
    private static final String IDENTIFIER_QUERY_PARAM = "identifier";


    /**
     * Below KitKat both flags are false, so the result is false; any exception from either check
     * also yields false.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        try {
            boolean consumerWhitelisted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isWhitelistedFromProvider(context, identifier, CONSUMER_WHATSAPP_PACKAGE_NAME);
            boolean smbWhitelisted =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isWhitelistedFromProvider(context, identifier, SMB_WHATSAPP_PACKAGE_NAME);
            return consumerWhitelisted && smbWhitelisted;
        } catch (Exception e) {
            return false;
        }

    }

    private static boolean isWhitelistedFromProvider(Context context, String identifier, String whatsappPackageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean isPackageInstalled = isPackageInstalled(whatsappPackageName, packageManager);
        // A package that is absent or disabled counts as whitelisted, so with neither app
        // installed the combined check passes on KitKat and later.
        if (!isPackageInstalled) {
            return true;
        }
        String providerName = whatsappPackageName + CONTENT_PROVIDER;
        ProviderInfo providerInfo = packageManager.resolveContentProvider(providerName, PackageManager.GET_META_DATA);
        // Installed but exposing no such provider is treated as not whitelisted.
        if (providerInfo == null) {
            return false;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority(providerName).appendPath(QUERY_PATH);
        builder.appendQueryParameter(AUTHORITY_QUERY_PARAM, STICKER_APP_AUTHORITY);
        builder.appendQueryParameter(IDENTIFIER_QUERY_PARAM, identifier);
        Uri queryUri = builder.build();
        // try-with-resources closes the cursor on every return path, and a null cursor is skipped
        // when closing.
        try (Cursor cursor = context.getContentResolver().query(queryUri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // Only the value 1 means whitelisted; a missing column makes getColumnIndexOrThrow
            // throw, which isWhitelisted turns into false.
            return cursor.getInt(cursor.getColumnIndexOrThrow(QUERY_RESULT_COLUMN_NAME)) == 1;
        }
    }

    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                // Returning the enabled flag makes a disabled app look not installed to the
                // caller.
                return applicationInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
