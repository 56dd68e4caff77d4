/*
 * Drives the In, Out, Out split, Move and Information screens by typing and clicking, and awaits
 * their asynchronous answers with waitFor on toasts, adapters or a finishing screen. Stock is
 * seeded and read back by posting directly for this device: location creates a location and
 * returns its id, and stock renders the product's per-location amounts as "name=amount" text. What
 * the screens sent is checked through lastRequest and the server's request list. Each test builds
 * its own screens, and the In tour test relies on a first visit.
 */
package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** In, Out and its split, Move, Information and the id suggestions, from their screens. */
public class StockFlowsTest extends AppTest {

    @Test
    public void inAddsAmountToPickedLocation() throws Exception {
        // The spinner must list both locations, and position 1 must be B2, as the locationid
        // assertion confirms.
        String b2 = location("B2");
        location("A1");
        InActivity in = Robolectric.buildActivity(InActivity.class).setup().get();
        Spinner locations = in.findViewById(R.id.sprLocations);
        waitFor(() -> locations.getCount() == 2);
        locations.setSelection(1);
        ((EditText) in.findViewById(R.id.edtTraceId)).setText("BOLT-M8");
        // Two plus clicks and one minus click give the asserted 2, which means the amount starts
        // at 1: 1 + 1 + 1 - 1 = 2.
        click(in, R.string.screen_plus);
        click(in, R.string.screen_plus);
        click(in, R.string.screen_minus);
        click(in, R.string.add);
        waitFor(() -> in.getString(R.string.added).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> request = lastRequest("in");
        assertEquals("2", request.get("amount"));
        assertEquals(b2, request.get("locationid"));
        assertEquals("B2=2", stock("BOLT-M8"));
    }

    @Test
    public void inRefusesEmptyIdAndTakesTypedLocationName() throws Exception {
        location("A1");
        InActivity in = Robolectric.buildActivity(InActivity.class).setup().get();
        // An empty id is refused on the screen, before any request is sent.
        click(in, R.string.add);
        assertEquals(in.getString(R.string.emptyid), ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest("in"));

        // In typed-location mode the name is sent as typed. Lowercase "a1" still books onto A1.
        SettingsProvider.getInstance(in).setSettingBool("useBarcodeLocation", true);
        InActivity typed = Robolectric.buildActivity(InActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.edtTraceId)).setText("NUT-M8");
        ((EditText) typed.findViewById(R.id.edtBarcodeLocation)).setText("a1");
        click(typed, R.string.add);
        waitFor(() -> typed.getString(R.string.added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a1", lastRequest("in").get("locationname"));
        assertEquals("A1=1", stock("NUT-M8"));
    }

    @Test
    public void inTourShowsOnFirstVisitOnlyAndHelpOpensBrowser() {
        InActivity in = Robolectric.buildActivity(InActivity.class).setup().get();
        ShowcaseView tour = showcase(in.getWindow().getDecorView());
        assertTrue(tour.isShowing());
        // Four OK clicks step through the tour and mark it completed, so a second In screen has no
        // ShowcaseView.
        for (int i = 0; i < 4; i++) click(in, android.R.string.ok);
        assertNull(showcase(Robolectric.buildActivity(InActivity.class).setup().get().getWindow().getDecorView()));

        click(in, R.string.screen_help);
        Intent help = shadowOf(in).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://inventory.example/faq/#inbound", help.getDataString());
    }

    @Test
    public void outSplitsAmountOverLocations() throws Exception {
        // Seeds BOLT-M8 with 3 at A1 and 4 at B2, and NUT-M8 with 6 at A1.
        String a1 = location("A1");
        answer("in", "productid", "BOLT-M8", "amount", "3", "locationid", a1);
        answer("in", "productid", "BOLT-M8", "amount", "4", "locationid", location("B2"));
        answer("in", "productid", "NUT-M8", "amount", "6", "locationid", a1);
        OutActivity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        ((EditText) out.findViewById(R.id.edtTraceId)).setText("BOLT-M8");
        ((EditText) out.findViewById(R.id.txtInNumber)).setText("5");
        // Taking out 5 of a product spread over two locations opens the split screen instead of
        // posting.
        click(out, R.string.out_button_out);
        waitFor(() -> shadowOf(out).peekNextStartedActivity() != null);
        OutSplitActivity split = Robolectric.buildActivity(OutSplitActivity.class, shadowOf(out).getNextStartedActivity()).setup().get();
        ListView rows = split.getListView();
        // Each row shows the name, the available pieces and a selected amount of 0. The first two
        // visible texts are skipped.
        assertEquals(List.of("A1", "3 " + split.getString(R.string.pieces), "0", "B2", "4 " + split.getString(R.string.pieces), "0"),
                visibleTexts(split).subList(2, 8));
        ((EditText) rows.getChildAt(0).findViewById(R.id.txtSelectedAmount)).setText("");
        // Subtract on an emptied field must not fail, and add on an emptied field gives 1.
        rowClick(rows, 0, R.id.imgBullitSubtract);
        ((EditText) rows.getChildAt(0).findViewById(R.id.txtSelectedAmount)).setText("");
        rowClick(rows, 0, R.id.imgBullitAdd);
        assertEquals("1", ((EditText) rows.getChildAt(0).findViewById(R.id.txtSelectedAmount)).getText().toString());
        // Four more adds stop at A1's 3 pieces, and the subtract leaves 2. With B2 set to 3 the
        // total is 5 of 5, leaving A1 = 3 - 2 = 1 and B2 = 4 - 3 = 1.
        for (int i = 0; i < 4; i++) rowClick(rows, 0, R.id.imgBullitAdd);
        rowClick(rows, 0, R.id.imgBullitSubtract);
        ((EditText) rows.getChildAt(1).findViewById(R.id.txtSelectedAmount)).setText("3");
        TextView label = split.findViewById(R.id.lblAmount);
        waitFor(() -> label.getText().toString().equals(split.getString(R.string.amount) + ": 5 / 5"));
        split.findViewById(R.id.imgCheck).performClick();
        waitFor(split::isFinishing);
        assertEquals(split.getString(R.string.removedfrominventory), ShadowToast.getTextOfLatestToast());
        assertEquals("A1=1 B2=1", stock("BOLT-M8"));

        // The same Out screen takes the next product out.
        ((EditText) out.findViewById(R.id.edtTraceId)).setText("NUT-M8");
        ((EditText) out.findViewById(R.id.txtInNumber)).setText("1");
        // NUT-M8 lies only at A1, so taking out 1 posts directly. The screen then clears its id
        // field, leaving 6 - 1 = 5.
        click(out, R.string.out_button_out);
        waitFor(() -> ((EditText) out.findViewById(R.id.edtTraceId)).getText().length() == 0);
        assertEquals("A1=5", stock("NUT-M8"));
    }

    @Test
    public void outRefusals() throws Exception {
        answer("in", "productid", "NUT-M8", "amount", "3", "locationid", location("A1"));
        OutActivity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        EditText id = out.findViewById(R.id.edtTraceId), amount = out.findViewById(R.id.txtInNumber);
        // The empty id and the empty amount are refused on the screen. Asking for 4 of 3 gets the
        // server's error text, and 2 of 3 leaves 1.
        click(out, R.string.out_button_out);
        assertEquals(out.getString(R.string.emptyid), ShadowToast.getTextOfLatestToast());
        id.setText("NUT-M8");
        amount.setText("");
        click(out, R.string.out_button_out);
        assertEquals(out.getString(R.string.emptyamount), ShadowToast.getTextOfLatestToast());
        amount.setText("4");
        click(out, R.string.out_button_out);
        waitFor(() -> (out.getString(R.string.error) + ": Not enough stock: 3 in stock").equals(ShadowToast.getTextOfLatestToast()));
        amount.setText("2");
        click(out, R.string.out_button_out);
        waitFor(() -> out.getString(R.string.removedfrominventory).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("A1=1", stock("NUT-M8"));
    }

    @Test
    public void moveFromPrefilledLocationAndRefusesSameLocation() throws Exception {
        location("A1");
        String b2 = location("B2");
        answer("in", "productid", "BOLT-M8", "amount", "5", "locationid", b2);
        // The extras preselect B2 as the source. The destination stays at position 0, A1, so
        // moving 2 gives A1=2 and B2=3.
        Intent intent = new Intent(app, MoveActivity.class).putExtra("productname", "BOLT-M8").putExtra("locationid", b2);
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        Spinner from = move.findViewById(R.id.sprFromLocations), to = move.findViewById(R.id.sprToLocations);
        waitFor(() -> from.getSelectedItemPosition() == 1);
        ((EditText) move.findViewById(R.id.txtInNumber)).setText("2");
        click(move, R.string.drawer_move);
        waitFor(() -> move.getString(R.string.moved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("A1=2 B2=3", stock("BOLT-M8"));

        // Choosing B2 as the destination matches the source. This is refused on the screen, so
        // only the first move request exists.
        to.setSelection(1);
        ((EditText) move.findViewById(R.id.edtTraceId)).setText("BOLT-M8");
        click(move, R.string.drawer_move);
        assertEquals(move.getString(R.string.sourceanddestionationthesame), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests().stream().filter(r -> "move".equals(r.get("action"))).count());
    }

    @Test
    public void informationShowsTotalLocationsAndTransactions() throws Exception {
        answer("in", "productid", "BOLT-M8", "amount", "2", "locationid", location("A1"));
        String b2 = location("B2");
        answer("in", "productid", "BOLT-M8", "amount", "3", "locationid", b2);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.edtTraceId)).setText("BOLT-M8");
        click(info, R.string.screen_search);
        // The total is 2 + 3 = 5. Each location row reads the name, a newline and the pieces in
        // brackets, and both In transactions are listed.
        waitFor(() -> visibleTexts(info).contains(info.getString(R.string.totalamount) + ": 5"));
        assertTrue(visibleTexts(info).contains("B2\n(3 " + info.getString(R.string.pieces) + ")"));
        assertEquals(2, ((ListView) info.findViewById(R.id.lvTransactions)).getAdapter().getCount());
        ListView locations = info.findViewById(R.id.lvInventory);
        // Clicking row 1, which is B2, must open that location's inventory with its id.
        locations.performItemClick(locations.getChildAt(1), 1, 1);
        Intent opened = shadowOf(info).getNextStartedActivity();
        assertEquals(StorageLocationInventoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(b2, opened.getStringExtra("locationid"));

        ((EditText) info.findViewById(R.id.edtTraceId)).setText("NOPE");
        click(info, R.string.screen_search);
        waitFor(() -> visibleTexts(info).contains(info.getString(R.string.noitemsinstock)));
    }

    /**
     * Typing "m8" must suggest both ids that contain M8 in another case, in the order asserted,
     * and leave out WASHER.
     */
    @Test
    public void suggestsProductIdsWhileTyping() throws Exception {
        String a1 = location("A1");
        for (String id : new String[] {"BOLT-M8", "NUT-M8", "WASHER"}) answer("in", "productid", id, "amount", "1", "locationid", a1);
        OutActivity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        AutoCompleteTextView id = out.findViewById(R.id.edtTraceId);
        id.setText("m8");
        waitFor(() -> id.getAdapter().getCount() == 2);
        assertEquals("BOLT-M8", id.getAdapter().getItem(0));
        assertEquals("NUT-M8", id.getAdapter().getItem(1));
    }

    /** Clicks a button in a row of the list, then lets the list lay out its rows anew. */
    private static void rowClick(ListView rows, int row, int button) {
        rows.getChildAt(row).findViewById(button).performClick();
        // Idling the main looper matters because getChildAt reads the rows as they are after the
        // next layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the tour overlay; returns null when the tree holds none.
     */
    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) return (ShowcaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Posts an action for this device straight to the stand-in, for seeding and checking stock. */
    private JSONObject answer(String action, String... fields) throws Exception {
        // post returns the response body as JSON text, which is parsed here.
        return new JSONObject(post(device, action, fields));
    }

    private String location(String name) throws Exception {
        // The first entry of the answer's locations array is taken as the new location's id.
        return answer("newlocation", "newlocation", name).getJSONArray("locations").getJSONObject(0).getString("id");
    }

    /** The product's stock per location, e.g. "A1=3 B2=2". */
    private String stock(String product) throws Exception {
        // Each entry is appended after a space, and trim drops the leading one. A product with no
        // locations gives an empty string.
        JSONArray locations = answer("information", "productid", product).getJSONArray("locations");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < locations.length(); i++) {
            s.append(' ').append(locations.getJSONObject(i).getString("name")).append('=').append(locations.getJSONObject(i).getString("amount"));
        }
        return s.toString().trim();
    }
}
