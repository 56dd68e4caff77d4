package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Event and error logging, the settings store, Utility, the input filters, Inventory, ResponseEvaluater. */
public class HelpersTest extends AppTest {

    /**
     * Returns a fresh TestActivity, created and resumed, on each call.
     */
    private TestActivity activity() {
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /**
     * Finds this device's first logevent request with the given name. With no value given, the
     * request must carry no value field; otherwise, its value must match.
     */
    private Map<String, String> event(String name, String... value) {
        for (Map<String, String> r : server.requests()) {
            if ("logevent".equals(r.get("action")) && device.equals(r.get("devicecode")) && name.equals(r.get("name"))
                    && (value.length == 0 ? !r.containsKey("value") : value[0].equals(r.get("value")))) return r;
        }
        return null;
    }

    @Test
    public void guiEventsAreLoggedOnTheServer() {
        TestActivity t = activity();
        long now = System.currentTimeMillis() / 1000;
        // Setting up SettingsActivity is expected to log an event named after the screen.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        new LogGuiEvent(t, "tour done").run();
        Utility.logGuiEvent(t, "");
        // An empty value passed to Utility.logGuiEvent leaves the value field out, which the
        // lookup without a value checks.
        waitFor(() -> event("SettingsActivity") != null && event("TestActivity", "tour done") != null && event("TestActivity") != null);
        // devicetime is in seconds, like now, and must lie within a minute of the test's clock.
        assertTrue(Math.abs(Long.parseLong(event("TestActivity", "tour done").get("devicetime")) - now) < 60);
    }

    @Test
    public void errorLoggerWritesTheDeviceLogWithOrWithoutAScreen() {
        Exception ex = new IllegalStateException("broken");
        ErrorLogger.getInstance().LogException(null, ex);
        ErrorLogger.getInstance().LogMessage(activity(), "no answer");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ErrorLogger");
        // A null activity is logged as (no screen), with the exception passed as the throwable.
        // The message line starts with the screen's simple class name.
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("(no screen)", logs.get(0).msg);
        assertSame(ex, logs.get(0).throwable);
        assertEquals("TestActivity: no answer", logs.get(1).msg);
    }

    @Test
    public void uncaughtErrorsAreLoggedOnceAndHandedOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler(), process = InventoryManagementBaseActivity.processHandler;
        List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            // Clearing the static processHandler makes the next activity set up the handler anew.
            // Two screens are then created, so the check shows that the error is still logged and
            // handed on only once.
            InventoryManagementBaseActivity.processHandler = null;
            Robolectric.buildActivity(IntroductionActivity.class).setup();
            Robolectric.buildActivity(SettingsActivity.class).setup();
            Error error = new OutOfMemoryError("full");
            // Calling the current default handler runs the app's handler. That handler must pass
            // the error on to the earlier one exactly once, and log it once as the cause of the
            // logged throwable.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(List.of(error), handedOn);
            assertEquals(1, ShadowLog.getLogsForTag("ErrorLogger").stream().filter(l -> l.throwable != null && l.throwable.getCause() == error).count());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            InventoryManagementBaseActivity.processHandler = process;
        }
    }

    @Test
    public void settingsStoreKeepsListsAndAdoptsTheDeviceAsCompany() throws Exception {
        SettingsProvider sp = SettingsProvider.getInstance(activity());
        // A list with a non-ASCII letter and a space, and another with a negative number, must
        // come back from storage unchanged.
        sp.setStringArray("recent", new ArrayList<>(Arrays.asList("P-1", "Ä b")));
        sp.setSettingIntegerArray("ids", new ArrayList<>(Arrays.asList(3, -70000)));
        assertEquals(Arrays.asList("P-1", "Ä b"), sp.getSettingStringArray("recent"));
        assertEquals(Arrays.asList(3, -70000), sp.getSettingIntegerArray("ids"));
        // A key that was never written reads back as null, not as an empty list.
        assertNull(sp.getSettingStringArray("never"));
        assertNull(ObjectSerializer.deserialize(ObjectSerializer.serialize(new Date(0))));
        // With no stored code, getCompanyCode returns the device's ANDROID_ID and stores it, so
        // isSet becomes true.
        assertFalse(sp.isSet("companyCode"));
        assertEquals(device, sp.getCompanyCode());
        assertTrue(sp.isSet("companyCode"));
    }

    @Test
    public void datesFromAmsterdamTimeAreShownInTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // Amsterdam is UTC+1 in winter and UTC+2 in summer, so 12:00 there becomes 11:00 or
            // 10:00 in UTC.
            assertTrue(Utility.getLocalDatetimeFromCEST("2024-01-15 12:00:00", app).contains("11:00:00"));
            assertTrue(Utility.getLocalDatetimeFromCEST("2024-07-15 12:00:00", app).contains("10:00:00"));
            assertEquals("not a date", Utility.getLocalDatetimeFromCEST("not a date", app));
            assertEquals(0, (int) Utility.getTimezoneDifferenceToUTC());
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
            // The difference is in minutes: 60 in winter, or 120 when daylight time is in force at
            // this moment.
            assertEquals(TimeZone.getDefault().inDaylightTime(new Date()) ? 120 : 60, (int) Utility.getTimezoneDifferenceToUTC());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void listHeightIsTheSumOfItsRows() {
        TestActivity t = activity();
        ListView list = new ListView(t);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        list.setDividerHeight(2);
        list.setAdapter(new ArrayAdapter<String>(t, 0, Arrays.asList("a", "b", "c")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(t);
                row.setMinimumHeight(50);
                return row;
            }
        });
        Utility.setListViewHeightBasedOnChildren(list);
        // Three rows of 50 plus the two dividers of 2 between them give 3*50 + 2*2 = 154,
        // replacing the initial height of 10.
        assertEquals(154, list.getLayoutParams().height);
    }

    @Test
    public void inputFiltersRefuseOutOfRangeAndTooManyDigits() {
        TestActivity t = activity();
        EditText amount = new EditText(t);
        // 5 and 50 pass. Appending 1 would give 501 and appending x would give 50x; both are
        // refused, so 50 stays. Replacing 50 with 7 passes.
        amount.setFilters(new InputFilter[] {new InputFilterMinMax("100", "1")});
        amount.append("5");
        amount.append("0");
        amount.append("1");
        amount.append("x");
        assertEquals("50", amount.getText().toString());
        amount.getText().replace(0, 2, "7");
        assertEquals("7", amount.getText().toString());

        EditText price = new EditText(t);
        // Up to 3 digits before the point and 2 after. Appending 67 would give 12.567, so it is
        // dropped whole. Appending 6 gives 12.56, and a second point is refused.
        price.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3, 2)});
        price.setText("12.5");
        price.append("67");
        price.append("6");
        price.append(".");
        assertEquals("12.56", price.getText().toString());
        // setText runs the filter too. 1234 has four digits before the point, so the field ends up
        // empty.
        price.setText("1234");
        assertEquals("", price.getText().toString());
    }

    @Test
    public void inventoryKeepsDetailsAndPurchasesBySku() {
        // The test store is cleared before and after, so this one purchase neither comes from
        // other tests nor leaks into them.
        BillingClient.clearTestStore();
        BillingClient.addTestPurchase("wms_2016_10");
        List<Purchase> bought = new ArrayList<>();
        BillingClient.newBuilder(app).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> bought.addAll(purchases));
        BillingClient.clearTestStore();
        Inventory inventory = new Inventory();
        SkuDetails later = new SkuDetails("wms_2016_20");
        // Adding details twice under one SKU keeps the later object.
        inventory.addSkuDetails(new SkuDetails("wms_2016_20"));
        inventory.addSkuDetails(later);
        // mPurchaseMap is filled directly. getAllOwnedSkus lists its keys, and erasePurchase
        // removes one of them.
        inventory.mPurchaseMap.put("wms_2016_10", bought.get(0));
        assertSame(later, inventory.getSkuDetails("wms_2016_20"));
        assertFalse(inventory.hasDetails("wms_2016_10"));
        assertEquals(Arrays.asList("wms_2016_10"), inventory.getAllOwnedSkus());
        inventory.erasePurchase("wms_2016_10");
        assertFalse(inventory.hasPurchase("wms_2016_10"));
        assertNull(inventory.getPurchase("wms_2016_10"));
    }

    @Test
    public void responseEvaluaterOutcomes() {
        TestActivity t = activity();
        // Success needs status ok with no error. A response without a status key reports an empty
        // status.
        ResponseEvaluater ok = new ResponseEvaluater(t, "{\"error\":null,\"warning\":null,\"status\":\"ok\",\"message\":null}");
        assertTrue(ok.IsResponseSuccesfull());
        assertFalse(ok.HasErrorOrWarningMessage());
        assertEquals("ok", ok.getStatus());
        assertEquals("", new ResponseEvaluater(t, "{\"error\":null,\"status\":\"ok\"}").getStatus());

        ResponseEvaluater error = new ResponseEvaluater(t, "{\"error\":\"Unknown location X\",\"warning\":null,\"status\":\"nok\",\"message\":null}");
        assertFalse(error.IsResponseSuccesfull());
        assertTrue(error.HasErrorMessage());
        // The toast puts the error string resource in front of the error text.
        error.DisplayMessage();
        assertEquals(t.getString(R.string.error) + ": Unknown location X", ShadowToast.getTextOfLatestToast());

        ResponseEvaluater warning = new ResponseEvaluater(t, "{\"error\":null,\"warning\":\"Low stock\",\"status\":\"progress\",\"message\":\"Saved\"}");
        assertTrue(warning.HasWarningMessage());
        assertFalse(warning.HasErrorMessage());
        assertTrue(warning.HasUserMessage());
        assertEquals("progress", warning.getStatus());
        // A warning with status progress is not a success, even though it carries a user message.
        assertFalse(warning.IsResponseSuccesfull());

        ResponseEvaluater none = new ResponseEvaluater(t, null);
        assertFalse(none.IsResponseSuccesfull());
        assertEquals("nok", none.getStatus());
        // A null response counts as nok. Its status message joins a warning text and an error text
        // with no separator.
        assertEquals("Warning: Invalid responseError: Invalid response", none.getStatusMessage());

        ResponseEvaluater html = new ResponseEvaluater(t, "<html>502</html>");
        assertFalse(html.IsResponseSuccesfull());
        // Text that is not JSON shows the invalidserverresponse toast as soon as the evaluater is
        // built.
        assertEquals(t.getString(R.string.invalidserverresponse), ShadowToast.getTextOfLatestToast());
        ResponseEvaluater broken = new ResponseEvaluater(t, "{\"error\":");
        assertFalse(broken.IsResponseSuccesfull());
        // Truncated JSON is reported as an error message.
        assertTrue(broken.HasErrorMessage());
    }
}
