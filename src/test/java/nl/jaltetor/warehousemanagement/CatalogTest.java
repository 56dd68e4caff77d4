package nl.jaltetor.warehousemanagement;

import static nl.jaltetor.warehousemanagement.InventoryScreensTest.assertOpened;
import static nl.jaltetor.warehousemanagement.InventoryScreensTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The locations and the products. */
public class CatalogTest extends AppTest {

    @Test
    public void locationsAreListedAndAddedOneByOneOrAsASeries() throws Exception {
        // One location exists before the list opens, so the list starts with a single row.
        post(device, "newlocation", "newlocation", "A-01");
        // The controller is kept so the list screen can be paused while the add screens run. It is
        // resumed afterwards, when it is expected to show the new names.
        ActivityController<LocationEditActivity> controller = Robolectric.buildActivity(LocationEditActivity.class).setup();
        LocationEditActivity locations = controller.get();
        ListView list = locations.findViewById(R.id.lvLocations);
        waitFor(() -> list.getChildCount() == 1);
        click(locations, R.string.locedit_button_add);
        // The same intent starts both add screens: one for a single name and one for a series.
        Intent add = shadowOf(locations).getNextStartedActivity();
        controller.pause();

        LocationAddActivity one = Robolectric.buildActivity(LocationAddActivity.class, add).setup().get();
        ((EditText) one.findViewById(R.id.edtName)).setText("B-01");
        click(one, R.string.locadd_button_add);
        // The add screen finishes only once the server has answered, so the series is sent after
        // B-01 has been stored.
        waitFor(one::isFinishing);
        LocationAddActivity serie = Robolectric.buildActivity(LocationAddActivity.class, add).setup().get();
        click(serie, R.string.locadd_createserie);
        ((EditText) serie.findViewById(R.id.edtPrefix)).setText("R-");
        ((EditText) serie.findViewById(R.id.edtStart)).setText("01");
        ((EditText) serie.findViewById(R.id.edtEnd)).setText("03");
        click(serie, R.string.locadd_button_add);
        waitFor(serie::isFinishing);

        controller.resume();
        waitFor(() -> list.getChildCount() == 5);
        // The rows come after three other visible texts. The prefix R- with 01 to 03 gives R-01,
        // R-02 and R-03, after A-01 and B-01.
        assertEquals(List.of("A-01", "B-01", "R-01", "R-02", "R-03"), visibleTexts(locations).subList(3, 8));
        // Row 1 is B-01, whose stock screen must open with locationname B-01.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertOpened(locations, StorageLocationInventoryActivity.class, "locationname", "B-01");
    }

    @Test
    public void aSeriesNeedsStartAndEndAndNamesMustBeNew() throws Exception {
        post(device, "newlocation", "newlocation", "A-01");
        LocationAddActivity serie = Robolectric.buildActivity(LocationAddActivity.class).setup().get();
        click(serie, R.string.locadd_createserie);
        ((EditText) serie.findViewById(R.id.edtStart)).setText("1");
        // An empty end field is refused before any request is made, with the startendempty toast.
        click(serie, R.string.locadd_button_add);
        assertEquals(serie.getString(R.string.startendempty), ShadowToast.getTextOfLatestToast());
        ((EditText) serie.findViewById(R.id.edtStart)).setText("");
        ((EditText) serie.findViewById(R.id.edtEnd)).setText("3");
        click(serie, R.string.locadd_button_add);
        // An empty start is refused as well, giving a second toast; neither attempt reached the
        // server.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(lastRequest("newlocationserie"));

        LocationAddActivity one = Robolectric.buildActivity(LocationAddActivity.class).setup().get();
        ((EditText) one.findViewById(R.id.edtName)).setText("a-01");
        click(one, R.string.locadd_button_add);
        waitFor(one::isFinishing);
        // a-01 is refused as a duplicate of A-01, so names are compared without case. The server's
        // message follows the oopserror text, and the screen still finishes.
        assertEquals(one.getString(R.string.oopserror) + ": Location already exists: a-01", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productsAreFoundAndEdited() throws Exception {
        InventoryScreensTest.seed(device);
        ProductSelectActivity select = Robolectric.buildActivity(ProductSelectActivity.class).setup().get();
        ((EditText) select.findViewById(R.id.edtTraceId)).setText("p");
        click(select, R.string.screen_search);
        ListView list = select.findViewById(R.id.lvProducts);
        // The search text p is expected to match the two seeded products, P1 and P2.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(visibleTexts(select).containsAll(List.of("P1", "P2")));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals("P2", open.getStringExtra("productid"));

        ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class, open).setup().get();
        EditText name = edit.findViewById(R.id.edtName);
        waitFor(() -> name.length() > 0);
        // A product that was never modified shows - as its modified value.
        assertEquals("-", ((TextView) edit.findViewById(R.id.lblModifiedValue)).getText().toString());
        name.setText("Bolt M6");
        ((EditText) edit.findViewById(R.id.edtMinAmount)).setText("10");
        ((EditText) edit.findViewById(R.id.edtMaxAmount)).setText("40.5");
        ((EditText) edit.findViewById(R.id.edtPrice)).setText("1.25");
        ((Switch) edit.findViewById(R.id.swInactive)).setChecked(true);
        click(edit, R.string.productedit_save);
        waitFor(() -> edit.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));

        // A fresh screen built from the same intent reloads the product, which shows the save
        // reached the server.
        ProductEditActivity again = Robolectric.buildActivity(ProductEditActivity.class, open).setup().get();
        waitFor(() -> ((TextView) again.findViewById(R.id.edtName)).length() > 0);
        assertTrue(visibleTexts(again).containsAll(List.of("Bolt M6", "10", "40.5", "1.25")));
        assertTrue(((Switch) again.findViewById(R.id.swInactive)).isChecked());
        // After a save, the modified value starts with the device followed by " @ ".
        assertTrue(((TextView) again.findViewById(R.id.lblModifiedValue)).getText().toString().startsWith(device + " @ "));
    }

    @Test
    public void theProductFormRefusesMinAboveMaxEmptyAndBadNumbers() throws Exception {
        post(device, "newlocation", "newlocation", "A-01");
        post(device, "in", "productid", "P1", "amount", "1", "locationname", "A-01");
        ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class, new Intent().putExtra("productid", "P1")).setup().get();
        EditText min = edit.findViewById(R.id.edtMinAmount), max = edit.findViewById(R.id.edtMaxAmount);
        waitFor(() -> max.length() > 0);
        // Read as pairs by index: min above max, an empty min and an empty max each give
        // minmaxnotvalid, while a lone point gives invalidnumber.
        String[] mins = {"6", "", "1", "."}, maxs = {"5", "5", "", "5"};
        int[] messages = {R.string.minmaxnotvalid, R.string.minmaxnotvalid, R.string.minmaxnotvalid, R.string.invalidnumber};
        for (int i = 0; i < mins.length; i++) {
            min.setText(mins[i]);
            max.setText(maxs[i]);
            click(edit, R.string.productedit_save);
            assertEquals(edit.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the four refused forms produced a save request.
        assertNull(lastRequest("saveproductbyid"));

        // With min and max both at 5, the form passes its own checks. The bad price therefore goes
        // to the server, which answers with the Invalid amount error.
        min.setText("5");
        ((EditText) edit.findViewById(R.id.edtPrice)).setText("abc");
        click(edit, R.string.productedit_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals(edit.getString(R.string.error) + ": Invalid amount abc"));
        Map<String, String> sent = lastRequest("saveproductbyid");
        assertEquals("5", sent.get("minamount"));
    }
}
