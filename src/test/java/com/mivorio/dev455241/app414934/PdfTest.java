/*
 * Checks the launcher's PDF entries. With a PDF viewer installed, each tap copies its asset into
 * the files folder and starts a view intent with read permission for a FileProvider content URI.
 * With no viewer, the tap shows a dialog whose Yes button opens the store: through the market
 * scheme when an app handles it, and through the web page otherwise. install registers fake apps
 * in the shadow package manager so intent resolution finds them.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /**
     * FileProvider caches its paths per authority in a static map, and each test has its own
     * files folder: start every test with an empty cache.
     */
    @Before
    public void forgetProviderPaths() throws Exception {
        // The field is private and static, so it is read by reflection and cleared in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Taps the PDF's entry in the launcher and returns the launcher. */
    private static DashboardActivity tap(String pdf) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes));
        // Entries are found by full class name in the array the launcher list is built from, so
        // the index is the list position.
        int position = classes.indexOf("com.mivorio.dev455241.app414934." + pdf);
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, position, position);
        return dashboard;
    }

    private static void install(String packageName, IntentFilter filter) {
        // A made-up activity in the given package; only its intent filter matters for resolution.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void viewerPresentOpensTheCopiedPdf() throws Exception {
        install("com.example.viewer", IntentFilter.create(Intent.ACTION_VIEW, "application/pdf"));
        for (String pdf : new String[] { "Pdf26702", "Pdf26967", "Pdf26968", "Pdf26971" }) {
            DashboardActivity dashboard = tap(pdf);
            Intent started = shadowOf(dashboard).getNextStartedActivity();

            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
            // The authority is the app's package, and the file sits under the files root with its
            // asset's name.
            assertEquals("content://com.mivorio.dev455241.app414934/files/" + pdf + ".pdf", started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            byte[] copied = Files.readAllBytes(new File(dashboard.getFilesDir(), pdf + ".pdf").toPath());
            InputStream asset = dashboard.getAssets().open(pdf + ".pdf");
            // The buffer has one spare byte, so a single read returning exactly copied.length
            // shows the asset is no longer than the copy.
            byte[] original = new byte[copied.length + 1];
            assertEquals(copied.length, asset.read(original));
            assertArrayEquals(copied, Arrays.copyOf(original, copied.length));
        }
    }

    @Test
    public void noViewerAsksToInstallAndYesOpensTheStore() {
        // With checking on, an intent starts only if an installed activity resolves it, so here
        // only the https browser can handle anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        install("com.example.browser", web);

        // No store app: Yes falls back to the store's web page.
        DashboardActivity launcher = tap("Pdf26702");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
                shadowOf(launcher).getNextStartedActivity().getDataString());

        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        install("com.example.store", store);
        // Taps again after the store is installed; the latest dialog is the one this tap opened.
        launcher = tap("Pdf26702");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.adobe.reader", shadowOf(launcher).getNextStartedActivity().getDataString());
    }
}
