/*
 * Robolectric tests of how the free trial, store purchases and a web subscription decide which
 * drawer screens open and what the subscription screen shows. Each test starts and ends with an
 * empty stub billing store and no SubscriptionProvider instance, so a purchase added with
 * BillingClient.addTestPurchase is seen only by the test that adds it. Gating is checked through
 * refusals, which opens drawer items and records the toast of each screen that finishes and starts
 * SubscriptionActivity. expireTrial and addTestPurchase are called before the screens they should
 * affect are opened.
 */
package nl.jaltetor.warehousemanagement;

import static nl.jaltetor.warehousemanagement.LaunchAndMainTest.DAY;
import static nl.jaltetor.warehousemanagement.LaunchAndMainTest.openFromDrawer;
import static nl.jaltetor.warehousemanagement.LaunchAndMainTest.resumeMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The subscription screen and the screens that need the trial or a tier. */
public class SubscriptionAndGatingTest extends AppTest {
    /**
     * Drawer items that, after the trial, are refused with the pleaseupgrade toast unless a basic
     * (wms_2016_10) or premium product is held.
     */
    private static final int[] TIER10 = {R.id.nav_move, R.id.nav_information};
    /**
     * Drawer items that, after the trial, are refused with pleaseupgradesilver unless a premium
     * (wms_2016_20) product is held; basic from the store or the web does not open them.
     */
    private static final int[] TIER20 = {R.id.nav_count, R.id.nav_replenishment, R.id.nav_analyze, R.id.nav_share};

    /** An empty store and a new SubscriptionProvider (a static singleton), as in a fresh app process. */
    @Before
    @After
    public void clearStore() {
        freshStore();
    }

    static void freshStore() {
        // The stub store's lists are static, so without this a product or purchase from one test
        // would still be visible in the next.
        BillingClient.clearTestStore();
        try {
            // The provider is dropped by nulling its private static field by name; renaming
            // _instance makes getDeclaredField throw, which surfaces here as a RuntimeException.
            Field instance = SubscriptionProvider.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens each drawer item from a resumed start screen; answers the toasts of those sent to SubscriptionActivity. */
    private List<String> refusals(int... navIds) throws Exception {
        List<String> toasts = new ArrayList<>();
        MainActivity main = resumeMain();
        for (int navId : navIds) {
            // Reset for each item, so the latest toast is the one this screen showed and not one
            // left by an earlier item.
            ShadowToast.reset();
            Activity screen = openFromDrawer(main, navId);
            // A refused screen finishes and starts SubscriptionActivity; a screen that stays open
            // adds nothing, so the list length counts refusals, e.g. 4 when all of TIER20 is
            // refused.
            if (screen.isFinishing()) {
                assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        return toasts;
    }

    private void expireTrial() {
        // Moves the trial start 31 * DAY back from now in epoch seconds; the tests treat a trial
        // started that far back as expired.
        server.setTrialStart(device, System.currentTimeMillis() / 1000 - 31 * DAY);
    }

    private SubscriptionActivity openSubscription() throws Exception {
        return (SubscriptionActivity) openFromDrawer(resumeMain(), R.id.nav_subscription);
    }

    private static String text(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionScreenShowsPricesAndTrialDateAndBuyingLaunchesTheFlow() throws Exception {
        // The _y products carry the yearly price; each price must appear with "per month" or "per
        // year", e.g. "€ 19,99 per year".
        BillingClient.addTestProduct("wms_2016_10", "Basic", "€ 1,99");
        BillingClient.addTestProduct("wms_2016_10_y", "Basic", "€ 19,99");
        BillingClient.addTestProduct("wms_2016_20", "Premium", "€ 3,99");
        BillingClient.addTestProduct("wms_2016_20_y", "Premium", "€ 39,99");
        SubscriptionActivity s = openSubscription();
        List<String> texts = visibleTexts(s);
        assertTrue(texts.contains("€ 1,99 per month") && texts.contains("€ 19,99 per year"));
        assertTrue(texts.contains("€ 3,99 per month") && texts.contains("€ 39,99 per year"));
        // TrialDueDate is stored in seconds, so it is scaled to milliseconds for Date; the
        // expected text is the free-trial line, a line break, then the due-date label and the date
        // in the default format.
        Date due = new Date(SettingsProvider.getInstance(s).getSettingLong("TrialDueDate") * 1000);
        assertTrue(texts.contains(s.getString(R.string.sub_freetrial) + System.lineSeparator()
                + s.getString(R.string.trialduedate) + " " + DateFormat.getDateInstance().format(due)));

        // Cleared so that only the four clicks below leave BillingClient log lines, one per
        // product passed to launchBillingFlow.
        ShadowLog.clear();
        for (int button : new int[] {R.id.btnSubscribeNow, R.id.btnGetBronzeYear, R.id.btnGetSilver, R.id.btnGetSilverYear}) {
            s.findViewById(button).performClick();
        }
        List<String> launched = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) launched.add(item.msg);
        assertEquals(List.of("launchBillingFlow: wms_2016_10", "launchBillingFlow: wms_2016_10_y",
                "launchBillingFlow: wms_2016_20", "launchBillingFlow: wms_2016_20_y"), launched);
        // The stub never completes a flow, so launching one must mark nothing bought and send no
        // buysubscription request.
        assertFalse(visibleTexts(s).contains(s.getString(R.string.bought)));
        assertNull(lastRequest("buysubscription"));

        // During the trial only the tier bought in the store is marked.
        BillingClient.addTestPurchase("wms_2016_20");
        // A new screen is opened because s was built before the purchase was added.
        SubscriptionActivity again = openSubscription();
        String month = s.getString(R.string.sub_button_month), year = s.getString(R.string.sub_button_year);
        // Only btnGetSilver, the monthly premium button for wms_2016_20, shows the bought label;
        // the other three keep their month or year labels.
        assertEquals(List.of(month, year, s.getString(R.string.bought), year), List.of(text(again, R.id.btnSubscribeNow),
                text(again, R.id.btnGetBronzeYear), text(again, R.id.btnGetSilver), text(again, R.id.btnGetSilverYear)));
    }

    @Test
    public void aWebSubscriptionHidesTheTiers() throws Exception {
        // Opening the subscription screen afterwards must store hasBasicSubscriptionFromWeb as
        // true and hide the basic and premium titles.
        server.setWebSubscription(device, true, false);
        SubscriptionActivity s = openSubscription();
        assertTrue(SettingsProvider.getInstance(s).getSettingBool("hasBasicSubscriptionFromWeb", false));
        List<String> texts = visibleTexts(s);
        assertTrue(texts.contains(s.getString(R.string.sub_websubscription)));
        assertFalse(texts.contains(s.getString(R.string.sub_basic_title)) || texts.contains(s.getString(R.string.sub_premium_title)));
        // After the trial, the web's basic tier still opens its screens, and only those.
        expireTrial();
        assertEquals(List.of(), refusals(TIER10));
        assertEquals(4, refusals(TIER20).size());
    }

    @Test
    public void theTrialOpensEveryGatedScreen() throws Exception {
        assertEquals(List.of(), refusals(R.id.nav_move, R.id.nav_information, R.id.nav_count,
                R.id.nav_replenishment, R.id.nav_analyze, R.id.nav_share));
    }

    @Test
    public void afterTheTrialEachGatedScreenAsksForItsTier() throws Exception {
        expireTrial();
        String basic = app.getString(R.string.pleaseupgrade), premium = app.getString(R.string.pleaseupgradesilver);
        assertEquals(List.of(basic, basic), refusals(TIER10));
        assertEquals(List.of(premium, premium, premium, premium), refusals(TIER20));
    }

    @Test
    public void theBasicTierOpensMoveAndInformationOnlyAndIsMarkedBought() throws Exception {
        expireTrial();
        BillingClient.addTestPurchase("wms_2016_10");
        assertEquals(List.of(), refusals(TIER10));
        assertEquals(4, refusals(TIER20).size());
        MainActivity main = resumeMain();
        SettingsProvider.getInstance(main).setSettingBool("useBarcodeLocation", true);
        click(main, R.string.screen_settings);
        // Robolectric only records the intent that main started, so the settings screen is built
        // from that intent here.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Switch barcodeLocation = settings.findViewById(R.id.swUseBarcodeLocation);
        assertFalse(barcodeLocation.isChecked() || barcodeLocation.isClickable());
        // Read with default true, so a missing key would also fail: the basic tier must have
        // written the setting as false.
        assertFalse(SettingsProvider.getInstance(settings).getSettingBool("useBarcodeLocation", true));
        SubscriptionActivity s = openSubscription();
        // Only the monthly basic button, which matches wms_2016_10, shows bought; yearly basic and
        // monthly premium keep their labels.
        assertEquals(s.getString(R.string.bought), text(s, R.id.btnSubscribeNow));
        assertEquals(s.getString(R.string.sub_button_year), text(s, R.id.btnGetBronzeYear));
        assertEquals(s.getString(R.string.sub_button_month), text(s, R.id.btnGetSilver));
    }

    @Test
    public void thePremiumTierOpensEveryGatedScreenAndIsMarkedBought() throws Exception {
        expireTrial();
        BillingClient.addTestPurchase("wms_2016_20_y");
        assertEquals(List.of(), refusals(TIER10));
        assertEquals(List.of(), refusals(TIER20));
        SubscriptionActivity s = openSubscription();
        assertEquals(s.getString(R.string.bought), text(s, R.id.btnGetSilverYear));
        assertEquals(s.getString(R.string.sub_button_month), text(s, R.id.btnGetSilver));
    }
}
