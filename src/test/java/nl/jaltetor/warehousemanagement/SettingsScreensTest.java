/*
 * Checks the settings, about, test and web screens by changing fields and switches, building fresh
 * screens to see the effect, and reading the last request the server recorded for each action. The
 * In screen's shape follows the settings screen's switches. The company test switches ANDROID_ID
 * to a new random id to act as a second device, joins the host's company, then switches back to
 * the host. Toasts, chooser intents and started activities are read through Robolectric shadows.
 */
package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** The settings, about, test and web screens. */
public class SettingsScreensTest extends AppTest {

    private SettingsActivity settings() {
        // Each call builds a new settings screen, so it shows the current stored state.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private InActivity in() {
        // Marking the In tour as completed keeps its first-visit overlay from covering the screen.
        app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE).edit()
                .putBoolean("CompletedTourGuideIn", true).commit();
        return Robolectric.buildActivity(InActivity.class).setup().get();
    }

    private static boolean toastIs(Activity a, int id) {
        // Returns false when no toast has been shown, because equals(null) is false.
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private static Intent chosen(Activity a) {
        // Shares go through a chooser, and the intent inside it is returned from EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsShapeTheInScreen() {
        SettingsActivity s = settings();
        ((EditText) s.findViewById(R.id.txtInNumber)).setText("5");
        s.findViewById(R.id.swUseBarcodeLocation).performClick();
        s.findViewById(R.id.swUseAlternativeBarcodeLib).performClick();
        InActivity in = in();
        assertEquals("5", ((TextView) in.findViewById(R.id.txtInNumber)).getText().toString());
        assertTrue(in.findViewById(R.id.edtBarcodeLocation).isShown());
        assertFalse(in.findViewById(R.id.sprLocations).isShown());

        installApp("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the alternative scanner on and the camera granted, the scan starts the external
        // SCAN action directly.
        in.onScanId(null);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(in).getNextStartedActivity().getAction());

        // Turning the amount switch off must hide the amount field both here and on a freshly
        // built In screen.
        s.findViewById(R.id.swUseInNumber).performClick();
        assertFalse(s.findViewById(R.id.txtInNumber).isShown());
        assertFalse(in().findViewById(R.id.txtInNumber).isShown());
    }

    @Test
    public void disabledProductCreationRefusesAnUnknownProduct() throws Exception {
        // A location gives In's spinner an entry, so the add request can be sent.
        post(device, "newlocation", "newlocation", "A1");
        settings().findViewById(R.id.swDisableProductCreation).performClick();
        // The switch sends its own request right away, with the value "true".
        waitFor(() -> lastRequest("disableProductCreation") != null);
        assertEquals("true", lastRequest("disableProductCreation").get("disableProductCreation"));

        InActivity in = in();
        // The test waits for the locations to load, so Add has a location to send.
        waitFor(() -> ((Spinner) in.findViewById(R.id.sprLocations)).getCount() > 0);
        ((EditText) in.findViewById(R.id.edtTraceId)).setText("NEW-1");
        in.findViewById(R.id.btnAdd).performClick();
        // The server must refuse the unknown product. The screen must show "error: " plus the
        // message, never the added toast.
        waitFor(() -> lastRequest("in") != null && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(in.getString(R.string.error) + ": "));
        assertFalse(ShadowToast.getTextOfLatestToast().equals(in.getString(R.string.added)));
    }

    @Test
    public void namesAreSentOnLeavingAndTransactionsCarryTheUserName() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.txtUsername)).setText("Anna");
        ((EditText) c.get().findViewById(R.id.txtCompanyName)).setText("Acme");
        // Leaving the screen through pause, stop and destroy must send one changeusername request
        // carrying both the user name and the company name.
        c.pause().stop().destroy();
        waitFor(() -> lastRequest("changeusername") != null);
        assertEquals("Anna", lastRequest("changeusername").get("username"));
        assertEquals("Acme", lastRequest("changeusername").get("companyname"));

        post(device, "newlocation", "newlocation", "B2");
        // The transaction is posted straight to the server, so the only thing under test is that
        // its row shows the stored user name.
        post(device, "in", "locationname", "B2", "productid", "P-7", "amount", "3");
        TransactionsActivity t = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        ListView list = t.findViewById(R.id.lvTransactions);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.lblMoment)).getText().toString().startsWith("Anna @ "));
    }

    @Test
    public void idsAreShownAndSharedAndHelpOpens() {
        SettingsActivity s = settings();
        // Before joining any company, both the device id and the company id equal this device's
        // id.
        assertTrue(visibleTexts(s).contains(s.getString(R.string.deviceid) + ": " + device));
        assertTrue(visibleTexts(s).contains(s.getString(R.string.companyid) + ": " + device));
        click(s, R.string.settings_sharecompanyid);
        Intent share = chosen(s);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(s.getString(R.string.companyid) + ": " + device, share.getStringExtra(Intent.EXTRA_TEXT));

        ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void anInvitedDeviceJoinsTheCompanyAndOnlyTheHostResets() {
        // The host id is kept so the test can return to it after acting as a second device.
        String host = device;
        SettingsActivity a = settings();
        click(a, R.string.settings_invitedevice);
        assertTrue(toastIs(a, R.string.invitedevicetoast));
        waitFor(() -> lastRequest("invitedevice") != null);

        // The new random ANDROID_ID makes a second device. Removing companyCode makes it fall back
        // to its own id, as the next assertion shows.
        device = "device-" + UUID.randomUUID();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE).edit().remove("companyCode").commit();
        SettingsActivity b = settings();
        assertTrue(visibleTexts(b).contains(b.getString(R.string.companyid) + ": " + device));
        ((EditText) b.findViewById(R.id.txtChangeCompany)).setText(host);
        click(b, R.string.settings_changecompany);
        waitFor(() -> toastIs(b, R.string.companycodechanged));
        assertEquals(host, SettingsProvider.getInstance(b).getCompanyCode());
        assertEquals(host, lastRequest("changecompany").get("newcompanycode"));
        // A device that joined another's company may not factory reset, so it only gets a toast.
        click(b, R.string.settings_factoryreset);
        assertTrue(toastIs(b, R.string.onlyhostcanfacoryreset));

        device = host;
        // Back on the host id, the reset asks for confirmation. The positive button must post the
        // reset with the host's company code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, host);
        SettingsActivity h = settings();
        click(h, R.string.settings_factoryreset);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> toastIs(h, R.string.factoryresetcompleted));
        assertEquals(host, lastRequest("factoryreset").get("companycode"));
    }

    @Test
    public void changeCompanyRefusesAnEmptyId() {
        SettingsActivity s = settings();
        // An empty company id is refused with a toast, and no request goes out.
        click(s, R.string.settings_changecompany);
        assertTrue(toastIs(s, R.string.invalidcompanyid));
        assertNull(lastRequest("changecompany"));
    }

    @Test
    public void aboutShowsVersionTogglesFullScreenAndOpensLinks() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version and build are shown together on one line.
        assertTrue(visibleTexts(a).contains(a.getString(R.string.version) + ": 1.0 " + a.getString(R.string.build) + ": 1"));
        View content = a.findViewById(R.id.fullscreen_content);
        // After one idle second the content is full screen. A click clears the fullscreen flag
        // once another second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        click(a, R.string.about_button_site);
        // With no app for VIEW intents the links only toast. Once a handler is registered for
        // https, each button in buttons must open the url at the same index.
        assertTrue(toastIs(a, R.string.nobrowserintent));
        installApp("org.example.browser", Intent.ACTION_VIEW, "https");
        int[] buttons = {R.string.about_button_site, R.string.about_button_rate, R.string.about_button_facebook, R.string.about_button_twitter};
        String[] urls = {"https://www.stockapp.example", "https://play.google.com/store/apps/details?id=nl.jaltetor.warehousemanagement",
                "https://www.facebook.com/stockapp/", "https://twitter.com/StockApp"};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            assertEquals(urls[i], shadowOf(a).getNextStartedActivity().getDataString());
        }
        click(a, R.string.about_button_support);
        // Support goes through a chooser around a mailto intent.
        assertEquals("mailto:support@stockapp.example", chosen(a).getDataString());
        click(a, R.string.about_button_test);
        assertEquals(TestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testScreenSwitchesWhereWmsApiPosts() {
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The test-API button moves the base url to the /test/app/ path on the local server.
        // Invites sent afterwards still reach the server.
        click(t, R.string.test_button_testapi);
        assertEquals("http://127.0.0.1:" + server.port() + "/test/app/", WmsApi.getBaseUrl(t));
        SettingsActivity s = settings();
        click(s, R.string.settings_invitedevice);
        waitFor(() -> lastRequest("invitedevice") != null);

        // After switching to https the local server cannot be reached, so the invite must end in a
        // connection-error toast. The toast reset keeps an older toast from matching.
        click(t, R.string.test_button_https);
        ShadowToast.reset();
        click(s, R.string.settings_invitedevice);
        waitFor(() -> toastIs(s, R.string.connectionerror));

        click(t, R.string.test_button_http);
        click(t, R.string.test_button_testapi);
        // After the http button and a second test-API press, the base is back to /app/ over http.
        assertEquals("http://127.0.0.1:" + server.port() + "/app/", WmsApi.getBaseUrl(t));
    }

    @Test
    public void webLoginPostsTheScannedCodeAndSharesThePortal() {
        WebActivity w = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The scan result is delivered straight to onActivityResult. The JSON code carries
        // session, ip and code.
        w.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"s\":\"sess-1\",\"i\":\"10.0.0.7\",\"c\":\"4711\"}")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitFor(() -> toastIs(w, R.string.barcodescanned));
        Map<String, String> login = lastRequest("loginbarcode");
        assertEquals("sess-1", login.get("session"));
        assertEquals("10.0.0.7", login.get("ip"));
        assertEquals("4711", login.get("code"));

        click(w, R.string.web_button_share);
        // The share button offers the portal login address as text in a chooser.
        assertEquals("https://www.stockportal.example/app/login.php", chosen(w).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webRefusesACodeWithoutSessionFieldsOrACancelledScan() {
        WebActivity w = Robolectric.buildActivity(WebActivity.class).setup().get();
        // A code lacking the "c" field is refused, and so is a cancelled scan with null data.
        // Neither may post a login.
        w.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"s\":\"sess-1\",\"i\":\"10.0.0.7\"}"));
        assertTrue(toastIs(w, R.string.novalidbarcode));
        ShadowToast.reset();
        w.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(toastIs(w, R.string.novalidbarcode));
        assertNull(lastRequest("loginbarcode"));
    }
}
