/*
 * Checks the opening screens: the privacy statement and what agreeing or disagreeing leads to, the
 * trial the start screen stores in SettingsProvider, the screens the start buttons and drawer
 * items start, and the drawer header on every screen. resumeMain waits until TrialDueDate is set
 * before a test reads the trial values. The import item shows a toast until installApp registers
 * an app for https views, and after that it opens a signed address. Trial times are in seconds
 * throughout.
 */
package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;

/** The privacy statement, the start screen and the drawer. */
public class LaunchAndMainTest extends AppTest {
    /**
     * Seconds in a day, 86,400, because the trial values and now are compared in seconds.
     */
    static final long DAY = 24 * 3600;

    /** Resumes the start screen until it has stored the company's trial. */
    static MainActivity resumeMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SettingsProvider.getInstance(main).isSet("TrialDueDate"));
        return main;
    }

    /** Taps a drawer item and starts the screen it asks for. */
    static Activity openFromDrawer(Activity from, int navId) throws Exception {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        // The target class is loaded by the name in the started intent and built with that same
        // intent, so the new screen gets its extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void agreeOpensMainAndTheNextLaunchForwardsStraightOn() {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertTrue(visibleTexts(intro).contains(intro.getString(R.string.intro_privacy_statement)));
        // Agreeing starts MainActivity and finishes the statement.
        click(intro, R.string.intro_button_agree);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A second launch starts MainActivity and finishes at once, so the agreement outlives the
        // first activity.
        IntroductionActivity next = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void disagreeClosesAndTheStatementComesBack() {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // Disagreeing finishes without starting anything, and the next launch stays open, so a
        // refusal is not stored as agreement.
        click(intro, R.string.intro_button_disagree);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());

        IntroductionActivity next = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertFalse(next.isFinishing());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void mainStoresTheTrialAndItsButtonsOpenTheirScreens() {
        // Read before resumeMain. The due date must be now plus 30 days (2,592,000 seconds),
        // within 60 seconds for the time setup takes.
        long now = System.currentTimeMillis() / 1000;
        MainActivity main = resumeMain();
        SettingsProvider sp = SettingsProvider.getInstance(main);
        assertTrue(sp.getSettingBool("SubscriptionFreeTrial", false));
        assertEquals(now + 30 * DAY, sp.getSettingLong("TrialDueDate"), 60);
        // The defaults passed are true, so these pass only if false was actually stored for both
        // flags.
        assertFalse(sp.getSettingBool("hasBasicSubscriptionFromWeb", true));
        assertFalse(sp.getSettingBool("hasPremiumSubscriptionFromWeb", true));
        // A fresh 30-day trial raises no toast; aTrialNearItsEndIsTold covers the reminder.
        assertNull(ShadowToast.getTextOfLatestToast());

        int[] buttons = {R.string.drawer_in, R.string.drawer_out, R.string.drawer_move, R.string.drawer_information,
                R.string.screen_settings, R.string.main_about, R.string.main_web};
        Class<?>[] screens = {InActivity.class, OutActivity.class, MoveActivity.class, InformationActivity.class,
                SettingsActivity.class, AboutActivity.class, WebActivity.class};
        // buttons[i] and screens[i] are paired by index. Each click is found by its label and must
        // start the matching screen, read off the queue in turn.
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aTrialNearItsEndIsTold() {
        SubscriptionAndGatingTest.freshStore();
        // A trial that started 20 days ago has 10 of its 30 days left.
        long start = System.currentTimeMillis() / 1000 - 20 * DAY;
        server.setTrialStart(device, start);
        resumeMain();
        // The toast names the due date, start + 30 days, in the default date format; here that is
        // 10 days from now.
        assertEquals(app.getString(R.string.trialduedate) + " "
                + DateFormat.getDateInstance().format(new Date((start + 30 * DAY) * 1000)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndImportTheSignedAddress() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // With no names stored, the header shows the app name and the jaltetor string.
        assertEquals(main.getString(R.string.app_name), ((TextView) nav.getHeaderView(0).findViewById(R.id.leftmenuCompanyName)).getText().toString());
        assertEquals(main.getString(R.string.jaltetor), ((TextView) nav.getHeaderView(0).findViewById(R.id.leftmenuUserName)).getText().toString());

        int[] items = {R.id.nav_in, R.id.nav_out, R.id.nav_move, R.id.nav_information, R.id.nav_transactions,
                R.id.nav_inventory, R.id.nav_location, R.id.nav_product, R.id.nav_replenishment, R.id.nav_count,
                R.id.nav_analyze, R.id.nav_share, R.id.nav_subscription};
        Class<?>[] screens = {InActivity.class, OutActivity.class, MoveActivity.class, InformationActivity.class,
                TransactionsActivity.class, InventoryActivity.class, LocationEditActivity.class,
                ProductSelectActivity.class, ReplenishmentActivity.class, CountActivity.class,
                AnalyzemenuActivity.class, ShareActivity.class, SubscriptionActivity.class};
        // items[i] and screens[i] are paired by index across all 13 items.
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // With no app able to view https, import only shows the no-browser toast.
        nav.getMenu().performIdentifierAction(R.id.nav_import, 0);
        assertEquals(main.getString(R.string.nobrowserintent), ShadowToast.getTextOfLatestToast());
        // Registers an app for ACTION_VIEW on https, so the next import can start its view intent.
        installApp("org.example.browser", Intent.ACTION_VIEW, "https");
        nav.getMenu().performIdentifierAction(R.id.nav_import, 0);
        // MD5 of the device code plus a fixed suffix, as 32 lowercase hex digits. BigInteger(1, …)
        // reads the digest as positive, and %032x puts back leading zeros the number would drop.
        String code = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((device + "IMPORT_SECRET_PLACEHOLDER").getBytes())));
        // The test device serves as both devicecode and companycode, and the action is
        // transactions.
        assertEquals("https://inventory-app.example/app/import.php?devicecode=" + device + "&companycode=" + device
                + "&code=" + code + "&action=transactions", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyScreenCarriesTheDrawerWithTheNamesInItsHeader() throws Exception {
        // commit writes the names at once, so every screen built below reads them.
        app.getSharedPreferences(app.getString(R.string.preferences_name), 0).edit()
                .putString("companyName", "Acme Stores").putString("userName", "Ria").commit();
        Class<?>[] screens = {AnalyzemenuActivity.class, CountActivity.class, InActivity.class,
                InformationActivity.class, InventoryActivity.class, LocationAddActivity.class,
                LocationEditActivity.class, MainActivity.class, MoveActivity.class, OutActivity.class,
                ProductEditActivity.class, ProductInventoryActivity.class, ProductSelectActivity.class,
                ReplenishmentActivity.class, SettingsActivity.class, ShareActivity.class,
                StorageLocationInventoryActivity.class, SubscriptionActivity.class, TransactionsActivity.class,
                WebActivity.class};
        for (Class<?> screen : screens) {
            // Each screen is built with no extras.
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            NavigationView nav = a.findViewById(R.id.nav_view);
            assertEquals("Acme Stores", ((TextView) nav.getHeaderView(0).findViewById(R.id.leftmenuCompanyName)).getText().toString());
            assertEquals("Ria", ((TextView) nav.getHeaderView(0).findViewById(R.id.leftmenuUserName)).getText().toString());
            // The inventory item must start InventoryActivity from every screen, InventoryActivity
            // itself included.
            nav.getMenu().performIdentifierAction(R.id.nav_inventory, 0);
            assertEquals(InventoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
