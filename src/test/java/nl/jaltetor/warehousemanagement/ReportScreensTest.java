/*
 * Runs the report screens against seeded stock: transactions, replenishment advice, counting, the
 * analyze menu with its chart page, and the export links. Most tests post data, build the screen
 * and wait for its data. They then check the visible texts, the requests lastRequest recorded, the
 * shared text or the started intents. PostRecordingWebView is installed only for the chart test,
 * through @Config, to capture what the chart page posts.
 */
package nl.jaltetor.warehousemanagement;

import static nl.jaltetor.warehousemanagement.InventoryScreensTest.NL;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.assertOpened;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.clickInDialog;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.post;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.seed;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.sharedText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Transactions, replenishment advice, count, analyze and share. */
public class ReportScreensTest extends AppTest {

    @Test
    public void transactionsAreListedSharedAndLeadToTheProduct() throws Exception {
        seed(device);
        // Counting 6 at A-01, where seed put 5, records a correction of 1. That is the fourth
        // transaction after seed's three in-posts.
        post(device, "countchangeamount", "locationid", "1", "productid", "P1", "actualamount", "6");
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvTransactions);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        List<String> texts = visibleTexts(activity);
        // The newest row, the correction, comes first: product id, name and location, then who and
        // when, then the amount with two decimals.
        assertEquals(List.of("P1", "P1", "A-01"), texts.subList(2, 5));
        assertTrue(texts.get(5).startsWith(activity.getString(R.string.me) + " @ "));
        assertEquals("1.00 pieces", texts.get(6));

        activity.findViewById(R.id.btnShare).performClick();
        String[] lines = sharedText(activity).split(NL);
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" - P1 - P1 - 1 pieces - A-01 - " + activity.getString(R.string.correction)));
        assertTrue(lines[3], lines[3].endsWith(" - P1 - P1 - 5 pieces - A-01"));

        // Row 1 is P2's in-post, the second newest, and row 0 is the P1 correction.
        list.getChildAt(1).performLongClick();
        clickInDialog(R.string.drawer_information);
        assertOpened(activity, InformationActivity.class, "productname", "P2");
        list.getChildAt(0).performLongClick();
        clickInDialog(R.string.dialog_product);
        assertOpened(activity, ProductSelectActivity.class, "productname", "P1");
    }

    @Test
    public void replenishmentAdvisesWhatBringsStockToItsMaximumAndSharesIt() throws Exception {
        seed(device);
        // With stock 8 below the minimum of 10, the advice is 20 − 8 = 12, which brings P1 to its
        // maximum.
        post(device, "saveproductbyid", "productid", "P1", "name", "Bolt", "minamount", "10", "maxamount", "20", "price", "1");
        ReplenishmentActivity activity = Robolectric.buildActivity(ReplenishmentActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.lblReplenishmentAdvice).isShown());
        String advice = "Bolt (P1): 12 (stock 8, min 10, max 20)";
        assertTrue(visibleTexts(activity).contains(advice));
        activity.findViewById(R.id.btnShare).performClick();
        // The shared text is exactly this one line, so no other product adds advice here.
        assertEquals(advice, sharedText(activity));
    }

    @Test
    public void countConfirmsTheAmountOrSetsItWithACorrection() throws Exception {
        seed(device);
        CountActivity activity = Robolectric.buildActivity(CountActivity.class).setup().get();
        EditText amount = activity.findViewById(R.id.txtInNumber);
        // The amount field fills once the first count target has loaded: A-01 and P1, prefilled
        // with P1's 5 pieces there.
        waitFor(() -> amount.length() > 0);
        assertTrue(visibleTexts(activity).containsAll(List.of("A-01", "P1", "5 pieces")));
        assertEquals("5", amount.getText().toString());

        click(activity, R.string.count_correct);
        waitFor(() -> activity.getString(R.string.successful).equals(ShadowToast.getTextOfLatestToast()));
        // Confirming sends the amount shown, 5, as actualamount.
        assertEquals("5", lastRequest("countiscorrect").get("actualamount"));

        // Changing 5 to 7 gives a second success toast and a correction of 2 at A-01, which raises
        // P1's total from 8 to 10.
        amount.setText("7");
        click(activity, R.string.count_change);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        String information = post(device, "information", "productid", "P1");
        assertTrue(information, information.contains("\"totalamount\":\"10\""));
        assertTrue(information, information.contains("\"amount\":\"2\",\"location\":\"A-01\""));
        assertTrue(information, information.contains("\"iscorrection\":1"));
    }

    @Test
    public void countRefusesWithoutAProductAtTheLocation() throws Exception {
        // The only location holds no stock, so there is nothing to count.
        post(device, "newlocation", "newlocation", "Empty");
        CountActivity activity = Robolectric.buildActivity(CountActivity.class).setup().get();
        Spinner products = activity.findViewById(R.id.sprProducts);
        // Waits until the location's inventory was requested and the product spinner is hidden, so
        // both buttons act on an empty selection.
        waitFor(() -> lastRequest("storagelocationinventorybyid") != null && !products.isShown());
        click(activity, R.string.count_correct);
        assertEquals(activity.getString(R.string.sprLocationserror), ShadowToast.getTextOfLatestToast());
        click(activity, R.string.count_change);
        // The second refusal brings the toast count to 2, and neither count request reached the
        // server.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(lastRequest("countiscorrect"));
        assertNull(lastRequest("countchangeamount"));
    }

    /** WebView.postUrl has no Robolectric accessor: this shadow keeps what the screen posted. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The last url and body passed to postUrl; each call overwrites both.
         */
        String postedUrl;
        byte[] postData;

        /**
         * Replaces WebView.postUrl without calling the real method, so no page loads and only the
         * arguments are kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void eachChartOfTheMenuPostsItsActionToTheGraphPage() throws Exception {
        AnalyzemenuActivity menu = Robolectric.buildActivity(AnalyzemenuActivity.class).setup().get();
        List<String> actions = new ArrayList<>();
        Intent chart = null;
        // Clicks every shown button in view-tree order. Each click must start an intent titled
        // with the button's label, and its action is collected. chart keeps the intent of the last
        // button.
        for (Button button : buttons(menu.getWindow().getDecorView(), new ArrayList<>())) {
            button.performClick();
            chart = shadowOf(menu).getNextStartedActivity();
            assertEquals(button.getText().toString(), chart.getStringExtra("title"));
            actions.add(chart.getStringExtra("action"));
        }
        // Thirteen actions, in the order the buttons appear in the layout.
        assertEquals(List.of("statistics", "totalitemsinstock", "transactionsperday", "transactionamountperday",
                "transactionthroughputperday", "top10inboundproducts", "top10outboundproducts", "top10mostproductsinstock",
                "top10fulllocations", "top10fulllocationsoverall", "countaccuracy", "stockvalue", "top10mostvaluableproducts"), actions);

        // Built with the last chart intent, so the page shows that title and posts
        // top10mostvaluableproducts.
        AnalyzeActivity analyze = Robolectric.buildActivity(AnalyzeActivity.class, chart).setup().get();
        PostRecordingWebView web = Shadow.extract(analyze.findViewById(R.id.webView));
        assertEquals(menu.getString(R.string.analyzemenu_top10mostvaluableproducts), analyze.getTitle().toString());
        assertEquals("https://stockapp.example/app/graph.php", web.postedUrl);
        // Form-encoded body: the device code for both device and company, a fixed user agent and
        // the action.
        assertEquals("devicecode=" + device + "&companycode=" + device + "&useragent=IndustrialITWMSApp&action=top10mostvaluableproducts",
                new String(web.postData, "UTF-8"));

        // A graph page that can't load shows its error.
        web.getWebViewClient().onReceivedError(analyze.findViewById(R.id.webView), -2, "net::ERR_CONNECTION_REFUSED", web.postedUrl);
        // The description handed to onReceivedError becomes the alert's message.
        assertEquals("net::ERR_CONNECTION_REFUSED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Depth-first walk that appends into found and returns the same list. isShown is false under a
     * hidden ancestor, so buttons in hidden groups are skipped.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button && view.isShown()) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void shareOpensTheSignedExportAddressesInABrowser() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        click(activity, R.string.share_transactions);
        // Without a browser, the export only shows the toast and starts nothing.
        assertEquals(activity.getString(R.string.nobrowserintent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installApp("org.example.browser", Intent.ACTION_VIEW, "https");
        // buttons[i] and exports[i] are paired by index; inventory per location maps to
        // productinventoryexport.
        int[] buttons = {R.string.share_transactions, R.string.share_inventory, R.string.share_inventoryperlocation,
                R.string.share_products, R.string.share_counts, R.string.share_locations};
        String[] exports = {"transactions", "inventory", "productinventoryexport", "products", "countings", "locations"};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            Uri address = view.getData();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Every button opens the same export page through a view intent. Only action differs,
            // and code must be 32 lowercase hex digits.
            assertEquals("exports.example/app/export.php", address.getHost() + address.getPath());
            assertEquals(device, address.getQueryParameter("devicecode"));
            assertEquals(device, address.getQueryParameter("companycode"));
            assertTrue(address.getQueryParameter("code").matches("[0-9a-f]{32}"));
            assertEquals(exports[i], address.getQueryParameter("action"));
        }
    }
}
