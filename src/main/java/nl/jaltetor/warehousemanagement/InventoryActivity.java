/*
 * Shows the stock list. Each time the screen resumes it posts an "inventory" request and parses
 * the reply into Product rows, which fill the list view; when there are none, it shows the
 * empty-state text instead. showProgressBar and hideProgressBar switch between the loading and
 * result states and also gate the share button. processResponseEvents must call hideProgressBar
 * before hiding the list, because hiding the bar makes the list visible again. The parsed products
 * are kept so the share button can turn them into plain text. A long tap stores the product and
 * the dialog it opens, and the two dialog handlers read them later.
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It extends the shared base screen, so its layout must hold the drawer, toolbar and navigation
 * view that the base onResume looks up by id.
 */
public class InventoryActivity extends InventoryManagementBaseActivity {

    /**
     * Holds the rows from the last reply. It is reset to null at the start of every reply, stays
     * null when no rows arrive, and getShareString reads it.
     */
    ArrayList<Product> products;
    private WmsApi wmsApi;
    ProgressBar pgbLoadingItems;
    ListView lvInventory;
    private TextView txtEmpty;
    ImageButton btnShare;
    LinearLayout llInventory;
    private AlertDialog dialog;
    /**
     * Set by the most recent long tap and read by onInformationClick and onProductClick. It stays
     * null until a long tap happens.
     */
    private Product selectedProduct;

    /**
     * Any exception during setup is logged instead of thrown.
     */
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_inventory);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FFEFE91F"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);
            llInventory = (LinearLayout) findViewById(R.id.llInventory);

            btnShare = (ImageButton) findViewById(R.id.btnShare);
            // Sharing stays disabled until a reply arrives and hideProgressBar enables it.
            btnShare.setEnabled(false);

            lvInventory = (ListView) findViewById(R.id.lvInventory);
            txtEmpty = (TextView) findViewById(R.id.txtEmpty);


            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();

            mTracker.setScreenName("Inventory");
            mTracker.enableAdvertisingIdCollection(true);
            // Sends one screen-view hit each time this screen is created.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // With an empty value, the logged event carries only the screen name and the device
            // time.
            logGuiEvent("");
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only on first creation, so stock is fetched again whenever
        // the screen comes back to the front.
        getInfo();
    }

    /**
     * Shows the loading state, then posts an empty parameter map to the "inventory" action. The
     * listener sends a failed call to handleApiError and a reply to processResponseEvents.
     */
    public void getInfo() {
        try {
            showProgressBar();
            HashMap<String, String> parameters = new HashMap<>();

            // A new WmsApi is made for each request, so each request carries its own listener.
            wmsApi = new WmsApi(this);

            wmsApi.setOnActionComplededListener(new IActionCompleted() {

                @Override
                public void onActionCompleted(Exception exception, String result) {
                    if (exception != null) {
                        handleApiError(exception);
                        // Loading must end here, because processResponseEvents, which otherwise
                        // hides the bar, is skipped on this path.
                        hideProgressBar();
                    } else {
                        processResponseEvents(result);
                    }
                }
            });
            wmsApi.post("inventory", parameters);

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    /**
     * Picks one of four outcomes: rows shown, empty array, missing products key, or an
     * unsuccessful reply. Each ends loading, and the last three show the empty text. For example,
     * a response of {"products": []} takes the empty-array branch and logs nothing, while a reply
     * without the key is logged with its status message.
     */
    public void processResponseEvents(String result) {
        try {
            // A null result is only logged; evaluation still goes ahead with it.
            if (result == null) {
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents result is null");
            }

            txtEmpty.setVisibility(View.GONE);
            // Clears the previous list so an empty or failed response never shows or shares stale rows.
            lvInventory.setAdapter(null);
            this.products = null;

            ResponseEvaluater re = new ResponseEvaluater(this, result);

            if (re.IsResponseSuccesfull()) {

                JSONObject jsonObject = new JSONObject(re.GetResponse());
                if (jsonObject.has("products")) {

                    JSONArray products = jsonObject.getJSONArray("products");
                    // this.products is rebuilt only when the array has entries.
                    if (products.length() != 0) {

                        this.products = new ArrayList<>();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject jsonResponse = products.getJSONObject(i);
                            // If an element fails to parse, the catch below runs. The list view
                            // then stays empty, although this.products keeps the rows added before
                            // that element.
                            Product product = new Product(jsonResponse, getApplicationContext());
                            this.products.add(product);
                        }

                        ProductListAdapter adapter = new ProductListAdapter(getApplicationContext(), this.products, this);
                        lvInventory.setAdapter(adapter);
                        lvInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                                // Reads the tapped row back from the adapter and passes its id and
                                // name as extras. This screen then finishes, so back does not
                                // return to it.
                                Product p = (Product) lvInventory.getItemAtPosition(position);
                                Intent intent = new Intent(InventoryActivity.this, ProductInventoryActivity.class);

                                Bundle b = new Bundle();
                                b.putString("product", p.getId());
                                b.putString("productname", p.getName());
                                intent.putExtras(b);

                                startActivity(intent);
                                finish();
                            }
                        });

                        lvInventory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                                selectedProduct = (Product) lvInventory.getItemAtPosition(i);
                                AlertDialog.Builder builder = new AlertDialog.Builder(InventoryActivity.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.dialog_productinformation, (ViewGroup) findViewById(R.id.rlProductOnLocation));

                                builder.setView(dialogView);

                                // builder.show() creates and shows the dialog in one step. Keeping
                                // it lets the dialog handlers dismiss it later.
                                dialog = builder.show();

                                // Returning true consumes the long press, so the normal item click
                                // does not fire as well.
                                return true;
                            }
                        });

                        hideProgressBar();
                        txtEmpty.setVisibility(View.GONE);
                        lvInventory.setVisibility(View.VISIBLE);
                    } else {
                        // hideProgressBar makes the list visible, so the list has to be hidden
                        // after that call, not before.
                        hideProgressBar();
                        txtEmpty.setVisibility(View.VISIBLE);
                        lvInventory.setVisibility(View.GONE);
                    }
                } else {
                    hideProgressBar();
                    txtEmpty.setVisibility(View.VISIBLE);
                    lvInventory.setVisibility(View.GONE);
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents result has no products - " + re.getStatusMessage());
                }

            } else {
                hideProgressBar();
                txtEmpty.setVisibility(View.VISIBLE);
                lvInventory.setVisibility(View.GONE);

                // Unsuccessful replies are logged, except the no-stock status, which is an
                // expected empty result.
                if (!re.getStatusMessage().startsWith("Error: No products in stock")) {
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents - " + re.getStatusMessage());
                }
            }

            // A user message from the evaluator is shown whichever branch ran above.
            if (re.HasUserMessage()) {
                re.DisplayUserMessage();
            }

        } catch (Exception ex) {
            // Any parsing exception ends in the empty state with loading hidden.
            hideProgressBar();
            txtEmpty.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.GONE);
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void showProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.GONE);
            // Sharing is blocked while a request is running, so the button never reads a list that
            // is being rebuilt.
            btnShare.setEnabled(false);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Always shows the list and enables sharing and leaves the empty text untouched. Callers that
     * want the empty state must hide the list afterwards.
     */
    public void hideProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.INVISIBLE);
            lvInventory.setVisibility(View.VISIBLE);
            btnShare.setEnabled(true);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void btnShareClick(View view) {
        try {
            // When products is null, the share string is empty, so a no-stock toast appears
            // instead of the chooser.
            String shareString = getShareString(products);

            if (!shareString.equalsIgnoreCase("")) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
            } else {
                Toast.makeText(this, getString(R.string.noitemsinstock), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Builds one line per product from its name, id and amount plus the pieces resource text, each
     * ending with the platform line separator. For example, a product "Bolt" with id "B1" and
     * amount 12 gives "Bolt - B1 - 12 " followed by the pieces text. It returns an empty string
     * for a null list.
     */
    public String getShareString(ArrayList<Product> products) {
        String shareString = "";
        if (products != null) {
            try {
                // Only a fully built list is returned; on failure the result stays empty
                String lines = "";
                for (int i = 0, len = products.size(); i < len; i++) {
                    Product product = products.get(i);
                    lines += product.getName() + " - " + product.getId() + " - " + product.getAmount().toString() + " " + getString(R.string.pieces) + System.getProperty("line.separator");
                }
                shareString = lines;
            } catch (Exception ex) {
                ErrorLogger.getInstance().LogException(this, ex);
            }
        }
        return shareString;
    }

    /**
     * Needs an earlier long tap; if the dialog or the selected product is null, the call throws
     * and is only logged. It passes the selected product's id under the "productname" key and
     * finishes this screen.
     */
    public void onInformationClick(View view) {
        try {
            dialog.dismiss();

            Intent intent = new Intent(InventoryActivity.this, InformationActivity.class);

            Bundle b = new Bundle();
            b.putString("productname", selectedProduct.getId());
            intent.putExtras(b);

            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void onProductClick(View view) {
        try {
            // Dismisses the dialog before leaving, because this screen finishes right after
            // starting the next one.
            dialog.dismiss();

            Intent intent = new Intent(InventoryActivity.this, ProductSelectActivity.class);

            Bundle b = new Bundle();
            b.putString("productname", selectedProduct.getId());
            intent.putExtras(b);

            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }
}
