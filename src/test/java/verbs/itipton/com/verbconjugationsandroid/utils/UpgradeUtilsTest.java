/*
 * Tests the upgrade helpers. The app counts as upgraded until appInitialised stores the current
 * version, and the upgrade page follows the device language, falling back to English.
 */
package verbs.itipton.com.verbconjugationsandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradedUntilInitialised() {
        // On fresh preferences, no version has been stored yet, so the app reports upgraded.
        assertTrue(UpgradeUtils.hasAppBeenUpgraded(context));
        UpgradeUtils.appInitialised(context);
        assertFalse(UpgradeUtils.hasAppBeenUpgraded(context));
        // The -1 default would show that nothing was stored; 106 is the version saved by
        // appInitialised.
        assertEquals(106, context.getSharedPreferences(AppUtils.getPreferencesKey(context), Context.MODE_PRIVATE)
                .getInt("LAST_INSTALL_VERSION", -1));
    }

    @Test
    public void pageInDeviceLanguageElseEnglish() throws Exception {
        // A Turkish locale selects the Turkish page, which exists as an asset and has a Turkish
        // title.
        Locale.setDefault(new Locale("tr", "TR"));
        String page = UpgradeUtils.getAppUpgradeFileForCurrentVersion(context);
        assertEquals("index_106_tr.html", page);
        try (InputStream in = context.getAssets().open(page)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Sürüm 106"));
        }
        // Japanese gets the English page.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("index_106_en.html", UpgradeUtils.getAppUpgradeFileForCurrentVersion(context));
    }
}
