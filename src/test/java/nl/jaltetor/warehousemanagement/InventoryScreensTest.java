/*
 * Drives the three inventory screens through Robolectric against stock that seed posts for the
 * test device, then checks the rows each screen lists, the text it shares and the screens a tap or
 * long press starts. Each test waits with waitFor for the rows before it asserts anything. The
 * helpers sharedText and assertOpened take the next intent a screen started, and clickInDialog
 * works on the latest dialog, so each must be called right after the click that caused it.
 * ReportScreensTest reuses these helpers and seed.
 */
package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The inventory, a product's inventory and a location's inventory. */
public class InventoryScreensTest extends AppTest {
    /**
     * Platform line separator; the share texts end every row with it, so the expected texts are
     * built with it rather than a literal newline.
     */
    static final String NL = System.getProperty("line.separator");

    @Test
    public void inventoryListsStockSharesItAndLeadsToTheProduct() throws Exception {
        seed(device);
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvInventory);
        // One row per product, with stock summed over locations: P1 is 5 at A-01 plus 3 at A-02 =
        // 8, and P2 is 2.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(visibleTexts(activity).containsAll(List.of("P1", "8 pieces", "P2", "2 pieces")));

        activity.findViewById(R.id.btnShare).performClick();
        // Each row is shared as id, name and total, each followed by NL; seed saves no names, and
        // both fields read P1 here.
        assertEquals("P1 - P1 - 8 pieces" + NL + "P2 - P2 - 2 pieces" + NL, sharedText(activity));

        // A plain tap on row 1 (P2) opens that product's inventory with the id under "product".
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertOpened(activity, ProductInventoryActivity.class, "product", "P2");
        // A long press opens the action dialog, whose information and product buttons pass the
        // product under "productname" instead.
        list.getChildAt(0).performLongClick();
        clickInDialog(R.string.drawer_information);
        assertOpened(activity, InformationActivity.class, "productname", "P1");
        list.getChildAt(1).performLongClick();
        clickInDialog(R.string.dialog_product);
        assertOpened(activity, ProductSelectActivity.class, "productname", "P2");
    }

    @Test
    public void productInventoryListsItsLocationsAndOffersOutOrMove() throws Exception {
        seed(device);
        // Naming P1 Bolt lets the header be checked to show both the name and the id.
        post(device, "saveproductbyid", "productid", "P1", "name", "Bolt", "minamount", "0", "maxamount", "0", "price", "0");
        Intent intent = new Intent().putExtra("product", "P1").putExtra("productname", "Bolt");
        ProductInventoryActivity activity = Robolectric.buildActivity(ProductInventoryActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lvInventory);
        waitFor(() -> list.getChildCount() == 2);
        // subList(1, 4) skips the first visible text and takes the header, then each location row,
        // whose name and amount sit on two lines.
        assertEquals(List.of("Inventory: Bolt (P1)", "A-01" + NL + "(5 pieces)", "A-02" + NL + "(3 pieces)"), visibleTexts(activity).subList(1, 4));

        activity.findViewById(R.id.btnShare).performClick();
        // The product id and a colon come first, then one line per location holding it.
        assertEquals("P1:" + NL + "A-01 - 5 pieces" + NL + "A-02 - 3 pieces" + NL, sharedText(activity));

        // Row 1 is A-02, so out passes location id 2; row 0 is A-01, so move passes id 1.
        list.getChildAt(1).performLongClick();
        clickInDialog(R.string.drawer_out);
        assertOpened(activity, OutActivity.class, "locationid", "2");
        list.getChildAt(0).performLongClick();
        clickInDialog(R.string.drawer_move);
        assertOpened(activity, MoveActivity.class, "locationid", "1");
    }

    @Test
    public void locationInventoryListsItsProductsAndOffersFourActions() throws Exception {
        seed(device);
        // A-01 was created first in seed, so its id is 1.
        Intent intent = new Intent().putExtra("locationname", "A-01").putExtra("locationid", "1");
        StorageLocationInventoryActivity activity = Robolectric.buildActivity(StorageLocationInventoryActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lvInventory);
        waitFor(() -> list.getChildCount() == 2);
        // Header, then id, name and amount for each product at A-01; P1 shows 5 pieces, because
        // its 3 at A-02 are not counted here.
        assertEquals(List.of("Inventory: A-01", "P1", "P1", "5 pieces", "P2", "P2", "2 pieces"), visibleTexts(activity).subList(1, 8));
        // The delete button stays hidden while the location holds stock;
        // anEmptyLocationCanBeDeleted covers the empty case.
        assertFalse(activity.findViewById(R.id.ibDeleteStorageLocation).isShown());

        activity.findViewById(R.id.btnShare).performClick();
        assertEquals("A-01:" + NL + "P1 - 5 pieces" + NL + "P2 - 2 pieces" + NL, sharedText(activity));

        // buttons[i] and screens[i] are paired by index; each action on row 1 must pass P2, and
        // the first three must also pass location id 1. Product select is checked for the name
        // only.
        int[] buttons = {R.string.drawer_out, R.string.drawer_move, R.string.drawer_information, R.string.dialog_product};
        Class<?>[] screens = {OutActivity.class, MoveActivity.class, InformationActivity.class, ProductSelectActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new long press on each pass makes the latest dialog belong to row 1 again before
            // the next button is looked up.
            list.getChildAt(1).performLongClick();
            clickInDialog(buttons[i]);
            Intent next = assertOpened(activity, screens[i], "productname", "P2");
            if (i < 3) assertEquals("1", next.getStringExtra("locationid"));
        }
    }

    @Test
    public void anEmptyLocationCanBeDeleted() throws Exception {
        // Only the location is created, with no stock, so it is empty and has id 1.
        post(device, "newlocation", "newlocation", "A-01");
        Intent intent = new Intent().putExtra("locationname", "A-01").putExtra("locationid", "1");
        StorageLocationInventoryActivity activity = Robolectric.buildActivity(StorageLocationInventoryActivity.class, intent).setup().get();
        // The button shows only once the empty inventory has loaded, so this waits for the load
        // too.
        waitFor(() -> activity.findViewById(R.id.ibDeleteStorageLocation).isShown());
        assertTrue(visibleTexts(activity).contains(activity.getString(R.string.sli_empty)));

        // Deleting asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        activity.findViewById(R.id.ibDeleteStorageLocation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // The request names the location by its name, not its id, and the location is gone from
        // the server's list afterwards.
        assertEquals("A-01", lastRequest("deletelocation").get("deletelocation"));
        assertFalse(post(device, "getlocations").contains("A-01"));
    }

    @Test
    public void aResetCompanyShowsEmptyListsAndRefusesToShareTheOldRows() throws Exception {
        seed(device);
        ActivityController<InventoryActivity> inventoryScreen = Robolectric.buildActivity(InventoryActivity.class).setup();
        ActivityController<TransactionsActivity> transactionsScreen = Robolectric.buildActivity(TransactionsActivity.class).setup();
        InventoryActivity inventory = inventoryScreen.get();
        TransactionsActivity transactions = transactionsScreen.get();
        // Both screens hold rows before the reset, so old rows that were never refreshed away
        // would still be there to share.
        waitFor(() -> ((ListView) inventory.findViewById(R.id.lvInventory)).getChildCount() == 2
                && ((ListView) transactions.findViewById(R.id.lvTransactions)).getChildCount() > 0);
        post(device, "factoryreset");
        // Pausing and resuming makes each screen reload after the factoryreset cleared the server.
        inventoryScreen.pause().resume();
        transactionsScreen.pause().resume();

        waitFor(() -> inventory.findViewById(R.id.txtEmpty).isShown());
        inventory.findViewById(R.id.btnShare).performClick();
        // With nothing listed, sharing shows this toast instead of starting a chooser.
        assertEquals(inventory.getString(R.string.noitemsinstock), ShadowToast.getTextOfLatestToast());
        waitFor(() -> transactions.findViewById(R.id.txtEmpty).isShown());
        transactions.findViewById(R.id.btnShare).performClick();
        assertEquals(transactions.getString(R.string.notransactionsrecorderd), ShadowToast.getTextOfLatestToast());
        // No intent was started by either screen, so the old rows were never shared.
        assertEquals(null, shadowOf(inventory).getNextStartedActivity());
        assertEquals(null, shadowOf(transactions).getNextStartedActivity());
    }

    /** The text of the ACTION_SEND intent inside the share chooser the screen started. */
    static String sharedText(Activity activity) {
        // The screen starts a chooser that wraps the ACTION_SEND intent under EXTRA_INTENT.
        // Robolectric removes each intent from its queue as it is read, so every call gets the
        // next one started.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Takes the next started intent, checks its target class and the string under key, and returns
     * it so the caller can check more extras.
     */
    static Intent assertOpened(Activity activity, Class<?> screen, String key, String value) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(key));
        return next;
    }

    /** Clicks the button with that text in the long-press dialog. */
    static void clickInDialog(int textId) {
        // The action buttons sit in rlProductOnLocation; the label is resolved through the
        // dialog's context, and every child is cast to Button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = dialog.findViewById(R.id.rlProductOnLocation);
        String text = dialog.getContext().getString(textId);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.contentEquals(((Button) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // No label matched, so the test fails and names the text it looked for.
        throw new AssertionError("no dialog button " + text);
    }

    /** Locations A-01 (id 1) and A-02 (id 2); P1: 5 at A-01 and 3 at A-02; P2: 2 at A-01. */
    static void seed(String device) throws Exception {
        // Locations exist before the in-posts that refer to them by name.
        post(device, "newlocation", "newlocation", "A-01");
        post(device, "newlocation", "newlocation", "A-02");
        post(device, "in", "productid", "P1", "amount", "5", "locationname", "A-01");
        post(device, "in", "productid", "P1", "amount", "3", "locationname", "A-02");
        post(device, "in", "productid", "P2", "amount", "2", "locationname", "A-01");
    }
}
