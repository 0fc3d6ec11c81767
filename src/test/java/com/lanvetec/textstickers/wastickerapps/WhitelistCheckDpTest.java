/*
 * Checks WhitelistCheckDp.isWhitelisted against fake sticker whitelist providers of the two
 * packages com.whatsapp and com.whatsapp.w4b. A pack counts only when each installed, enabled
 * package among them accepts it. An absent or disabled package doesn't block, but an installed one
 * with no provider refuses, as does one whose answer has no rows or no "result" column.
 */
package com.lanvetec.textstickers.wastickerapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.whatsapp.StickerWhitelistProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class WhitelistCheckDpTest {
    /**
     * The authority under which the packs are accepted; a pack accepted under another authority
     * would not match.
     */
    private static final String AUTHORITY = "com.lanvetec.textstickers.wastickerapps.StickerContentProviderDp";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs pkg as the host would have it, with provider (if any) serving its whitelist check. */
    private <T extends ContentProvider> T install(String pkg, boolean enabled, T provider) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        if (provider != null) {
            ProviderInfo providerInfo = new ProviderInfo();
            // The authority takes the form package plus ".provider.sticker_whitelist_check", the
            // one the check must query for each package.
            providerInfo.authority = pkg + ".provider.sticker_whitelist_check";
            providerInfo.packageName = pkg;
            providerInfo.name = provider.getClass().getName();
            providerInfo.applicationInfo = info.applicationInfo;
            info.providers = new ProviderInfo[]{providerInfo};
            // Maps the authority to this instance, so resolver queries reach the provider object
            // the test holds.
            ShadowContentResolver.registerProviderInternal(providerInfo.authority, provider);
        }
        // Installing again under the same package replaces the earlier entry, which the last test
        // relies on.
        shadowOf(context.getPackageManager()).installPackage(info);
        return provider;
    }

    /**
     * A provider that returns the same cursor for any query.
     */
    private static StickerWhitelistProvider answering(final Cursor cursor) {
        return new StickerWhitelistProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                return cursor;
            }
        };
    }

    @Test
    public void bothAppsMustAccept() {
        // Only the consumer package accepts at first, so the pack is refused until the business
        // package accepts too.
        install("com.whatsapp", true, new StickerWhitelistProvider()).accept(AUTHORITY, "pack");
        StickerWhitelistProvider business = install("com.whatsapp.w4b", true, new StickerWhitelistProvider());
        assertFalse(WhitelistCheckDp.isWhitelisted(context, "pack"));

        business.accept(AUTHORITY, "pack");
        assertTrue(WhitelistCheckDp.isWhitelisted(context, "pack"));
        assertFalse(WhitelistCheckDp.isWhitelisted(context, "other"));
    }

    @Test
    public void absentOrDisabledAppAccepts() {
        // With neither package installed there is nothing to ask, and the pack is accepted.
        assertTrue(WhitelistCheckDp.isWhitelisted(context, "pack"));
        install("com.whatsapp", false, new StickerWhitelistProvider());
        assertTrue(WhitelistCheckDp.isWhitelisted(context, "pack"));
    }

    @Test
    public void installedAppWithoutProviderRefuses() {
        // The package is present but its authority resolves to nothing, which counts as a refusal.
        install("com.whatsapp", true, null);
        assertFalse(WhitelistCheckDp.isWhitelisted(context, "pack"));
    }

    @Test
    public void emptyCursorOrMissingColumnRefuses() {
        // This cursor has a "result" column but no rows.
        install("com.whatsapp", true, answering(new MatrixCursor(new String[]{"result"})));
        assertFalse(WhitelistCheckDp.isWhitelisted(context, "pack"));

        // This cursor has a row but no "result" column; it is registered under the same authority
        // and replaces the previous provider.
        MatrixCursor noResult = new MatrixCursor(new String[]{"other"});
        noResult.addRow(new Object[]{1});
        install("com.whatsapp", true, answering(noResult));
        assertFalse(WhitelistCheckDp.isWhitelisted(context, "pack"));
    }
}
