/*
 * Shows where one product is stocked. The product id arrives in the "product" intent extra, and
 * getInfo posts it to the "productinventory" call of WmsApi. The reply comes back through a
 * callback and goes to processResponseEvents, which turns each entry of the "locations" array into
 * a StorageLocationAmount and binds them to the list. The locations, the long-pressed location and
 * its dialog are kept in fields so later handlers can use them: a tap opens that location's
 * inventory, the dialog buttons start the out or move screen, and the share button sends the list
 * as text. showProgressBar and hideProgressBar bracket each request and also switch the share
 * button off and on.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductInventoryActivity extends InventoryManagementBaseActivity {
    LinearLayout llInventory;
    ListView lvInventory;
    ImageButton btnShare;
    /**
     * Null until a successful response with at least one location arrives; getShareString treats
     * null as nothing to share.
     */
    ArrayList<StorageLocationAmount> locations;
    ProgressBar pgbLoadingItems;
    private WmsApi wmsApi;
    private TextView txtEmpty;
    /**
     * Set by the long-press handler and read by onOutClick and onMoveClick; it stays null until a
     * row has been long-pressed, and in that case those handlers only log the exception.
     */
    private StorageLocation selectedStorageLocation;
    /**
     * The dialog opened by the long press; both dialog handlers dismiss it before leaving this
     * screen.
     */
    private AlertDialog dialog;
    /**
     * Product id from the "product" extra; it is sent to the API, shown in the label, passed on as
     * "productname" and heads the share text.
     */
    private String mProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_product_inventory);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            pgbLoadingItems = findViewById(R.id.pgbLoadingItems);
            llInventory = findViewById(R.id.llInventory);
            btnShare = findViewById(R.id.btnShare);
            btnShare.setEnabled(false);
            lvInventory = findViewById(R.id.lvInventory);
            txtEmpty = findViewById(R.id.txtEmpty);
            TextView lblResults = findViewById(R.id.lblResults);
            Intent intent = getIntent();
            // Without a "product" extra there is nothing to query, so the screen closes; finish()
            // only schedules the close, which is why the rest of the setup sits in the else
            // branch.
            if (!intent.hasExtra("product")) {
                finish();
            } else {
                Bundle bndl = intent.getExtras();
                mProduct = bndl.getString("product", "");
                String name = bndl.getString("productname", "");
                // The id is added in brackets only when it differs from the name, ignoring case;
                // e.g. name "Bolt" with id "B-12" gives "<inventory text>: Bolt (B-12)", while
                // name "bolt" with id "BOLT" gives just the name.
                if (!mProduct.equalsIgnoreCase(name))
                    lblResults.setText(getString(R.string.inventory) + ": " + name + " (" + mProduct + ")");
                else
                    lblResults.setText(getString(R.string.inventory) + ": " + name);
                // getInfo returns as soon as the request is posted; the list is filled later from
                // the callback.
                getInfo();
                hideProgressBar();

                Tracker mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
                mTracker.setScreenName("ProductInventoryActivity");
                mTracker.enableAdvertisingIdCollection(true);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                logGuiEvent("Product: " + mProduct);
            }
        }
        catch (Exception ex) {
            // Any failure during setup is logged instead of crashing the screen.
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Shows the progress bar, then posts the product id under the key "product" through a new
     * WmsApi kept in a field. On an API error the callback hands the error to the base activity
     * and hides the bar; otherwise processResponseEvents is responsible for hiding it.
     */
    public void getInfo() {
        try {
            showProgressBar();
            Map<String, String> values = new HashMap<>();
            values.put("product", mProduct);
            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception error, String response) {
                    if (error != null) {
                        handleApiError(error);
                        hideProgressBar();
                        return;
                    }
                    processResponseEvents(response);
                }
            });
            wmsApi.post("productinventory", values);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            // The bar is hidden here as well, so a throw while building or posting the request
            // does not leave the screen stuck in the loading state.
            hideProgressBar();
        }
    }

    /**
     * Every outcome hides the progress bar and shows either the list or the empty text. The empty
     * state is chosen when the evaluater reports failure, when the JSON has no "locations" key,
     * when the array is empty, or when parsing throws.
     */
    public void processResponseEvents(String response) {
        try {
            txtEmpty.setVisibility(View.GONE);
            // Clearing the old adapter first means a failed parse further down cannot leave an
            // earlier result on screen.
            lvInventory.setAdapter(null);
            ResponseEvaluater evaluater = new ResponseEvaluater(this, response);
            if (evaluater.IsResponseSuccesfull()) {
                JSONObject parent = new JSONObject(evaluater.GetResponse());
                if (parent.has("locations"))
                {
                    JSONArray jArray = parent.getJSONArray("locations");
                    if(jArray.length() !=0)
                    {
                        locations = new ArrayList<>();
                        for (int i=0; i < jArray.length(); i++)
                        {
                            JSONObject oneObject = jArray.getJSONObject(i);
                            StorageLocationAmount loc = new StorageLocationAmount(oneObject);
                            locations.add(loc);
                        }
                        final StorageLocationAmountListAdapter adapter = new StorageLocationAmountListAdapter(getApplicationContext(), locations, this);
                        lvInventory.setAdapter(adapter);
                        lvInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Rows are read back through the list view, so the position maps
                                // onto the locations just bound.
                                final StorageLocation loc = (StorageLocation) lvInventory.getItemAtPosition(position);

                                Intent myIntent = new Intent(ProductInventoryActivity.this, StorageLocationInventoryActivity.class);
                                Bundle bndl = new Bundle();
                                bndl.putString("locationname", loc.getName());
                                bndl.putString("locationid", loc.getId().toString());
                                myIntent.putExtras(bndl);
                                startActivity(myIntent);
                                // This screen finishes after starting the location inventory, so
                                // back does not return to it.
                                finish();
                            }
                        });
                        lvInventory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            // Returns true to consume the long press so the normal item click does
                            // not also fire; the chosen location and the dialog are stored for
                            // onOutClick and onMoveClick.
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                                selectedStorageLocation = (StorageLocation) lvInventory.getItemAtPosition(position);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProductInventoryActivity.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.dialog_product_on_location, (ViewGroup) findViewById(R.id.rlProductOnLocation));
                                dialogBuilder.setView(dialogView);
                                dialog = dialogBuilder.show();
                                return true;
                            }
                        });
                        hideProgressBar();
                        txtEmpty.setVisibility(View.GONE);
                        lvInventory.setVisibility(View.VISIBLE);
                    }
                    else {
                        hideProgressBar();
                        txtEmpty.setVisibility(View.VISIBLE);
                        lvInventory.setVisibility(View.GONE);
                    }
                }
                else {
                    hideProgressBar();
                    txtEmpty.setVisibility(View.VISIBLE);
                    lvInventory.setVisibility(View.GONE);
                    // A successful reply without a "locations" key is logged with the status
                    // message; an empty array is shown without logging.
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents no locations - " + evaluater.getStatusMessage());
                }
            }
            else {
                hideProgressBar();
                txtEmpty.setVisibility(View.VISIBLE);
                lvInventory.setVisibility(View.GONE);
                // A status starting with "Error: No products in stock" shows the empty state
                // without logging; any other failure status is logged.
                if (!evaluater.getStatusMessage().startsWith("Error: No products in stock"))
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents - " + evaluater.getStatusMessage());
            }
        }
        catch (Exception ex) {
            hideProgressBar();
            txtEmpty.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.GONE);
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Hides the list with INVISIBLE rather than GONE so it keeps its layout space, and disables
     * sharing while the request runs.
     */
    public void showProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.INVISIBLE);
            btnShare.setEnabled(false);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Reverses showProgressBar and also enables the share button, which starts disabled in
     * onCreate.
     */
    public void hideProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.INVISIBLE);
            lvInventory.setVisibility(View.VISIBLE);
            btnShare.setEnabled(true);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the share text goes through a chooser of
     * apps that accept ACTION_SEND with text/plain.
     */
    public void btnShareClick(View view) {
        try {
            String shareBody = getShareString();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Builds a header line with the product id, then one line per location, each ending in the
     * system line separator; e.g. product "P1" with locations A (3) and B (5) gives "P1:", "A - 3
     * <pieces text>" and "B - 5 <pieces text>" on separate lines. Returns an empty string while
     * locations is null or if building fails.
     */
    public String getShareString() {
        try {
            String result = "";
            if (locations != null) {
                result = mProduct + ":" + System.getProperty("line.separator");
                int size = locations.size();
                for (int i = 0; i < size; i++) {
                    StorageLocationAmount info = locations.get(i);
                    result += info.getName() + " - " + info.getAmount().toString() + " " + getString(R.string.pieces) + System.getProperty("line.separator");
                }
            }
            return result;
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            return "";
        }
    }

    /**
     * Dialog button handler that needs the long press to have set dialog and
     * selectedStorageLocation; passes the product id as "productname" and the location id to
     * OutActivity, then closes this screen.
     */
    public void onOutClick(View view) {
        try {
            dialog.dismiss();

            Intent out = new Intent(this, OutActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", mProduct);
            bundle.putString("locationid", selectedStorageLocation.getId().toString());

            out.putExtras(bundle);
            startActivity(out);
            finish();
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Works like onOutClick but opens MoveActivity with the same two extras.
     */
    public void onMoveClick(View view) {
        try {
            dialog.dismiss();

            Intent out = new Intent(this, MoveActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", mProduct);
            bundle.putString("locationid", selectedStorageLocation.getId().toString());

            out.putExtras(bundle);
            startActivity(out);
            finish();
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }
}
