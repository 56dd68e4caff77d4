/*
 * Shows the products stored at one location, given by the locationname and locationid extras, and
 * lets the user share the list, open a product, act on it, or delete the location. onCreate checks
 * the extras and calls getInfo, which posts a storagelocationinventory request through WmsApi; its
 * callback runs processResponseEvents, which rebuilds the list and picks between the list and the
 * empty view with its delete button. A long press stores selectedProduct and dialog, which
 * onOutClick, onMoveClick, onInformationClick and onProductClick then read. showProgressBar and
 * hideProgressBar also toggle the share button, so sharing is possible only after a request has
 * completed or failed.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

public class StorageLocationInventoryActivity extends InventoryManagementBaseActivity {

    /**
     * Null until the first response with a non-empty products array; empty or failed responses
     * leave it as it was, and getShareString reads whatever it holds.
     */
    ArrayList<Product> products;

    ListView lvInventory;
    ProgressBar pgbLoadingItems;
    LinearLayout llInventory;
    ImageButton btnShare;
    private TextView txtEmpty;
    /**
     * Made visible alongside the empty text after an evaluated response with no products, and kept
     * hidden when processing throws.
     */
    private ImageButton ibDeleteLocation;

    private String mLocationName;
    /**
     * Arrives as a string extra and is parsed to an Integer; converted back to a string for the
     * child activities.
     */
    private Integer mLocationId;

    /**
     * A new WmsApi is created for each request, so this always refers to the most recent call.
     */
    private WmsApi wmsApi;

    /**
     * Both this and selectedProduct are assigned only in the long-click handler and stay null
     * until the first long press.
     */
    private AlertDialog dialog;
    private Product selectedProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_storagelocation_inventory);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            pgbLoadingItems = findViewById(R.id.pgbLoadingItems);
            llInventory = findViewById(R.id.llInventory);
            btnShare = findViewById(R.id.btnShare);
            // Share starts disabled and is first enabled by hideProgressBar when the initial
            // request ends.
            btnShare.setEnabled(false);
            lvInventory = findViewById(R.id.lvInventory);
            txtEmpty = findViewById(R.id.txtEmpty);
            ibDeleteLocation = findViewById(R.id.ibDeleteStorageLocation);
            TextView txtLocation = findViewById(R.id.lblResults);

            Intent intent = getIntent();
            // Both extras are required; if either is missing the activity finishes without loading
            // anything.
            if (intent.hasExtra("locationname") && intent.hasExtra("locationid")) {
                Bundle extras = intent.getExtras();
                mLocationName = extras.getString("locationname", "");
                // locationid must be a numeric string, e.g. "42" becomes 42; an empty or
                // non-numeric value makes parseInt throw, the outer catch logs it, and getInfo is
                // never called.
                mLocationId = Integer.parseInt(extras.getString("locationid", ""));
                txtLocation.setText(getString(R.string.inventory) + ": " + mLocationName);

                getInfo();

                //Google analytics
                Tracker tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
                tracker.setScreenName("StorageLocationInventoryActivity");
                tracker.enableAdvertisingIdCollection(true);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                logGuiEvent("LocationName: " + mLocationName + " - LocationId: " + extras.getString("locationid", ""));
            } else{
                finish();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Starts the asynchronous inventory request, identifying the location by name rather than id;
     * the listener receives either an exception or the raw response string.
     */
    public void getInfo(){
        try{
            showProgressBar();

            Map<String,String> parameters = new HashMap<>();
            parameters.put("locationname", mLocationName);

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception ex, String result) {
                    // On a transport error the bar must be hidden here, because
                    // processResponseEvents, which normally hides it, is skipped.
                    if (ex != null){
                        handleApiError(ex);
                        hideProgressBar();
                        return;
                    }
                    processResponseEvents(result);
                }
            });
            wmsApi.post("storagelocationinventory", parameters);
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }

    public void processResponseEvents(String result){
        try {
            // A null result is only logged; processing continues and ResponseEvaluater decides how
            // it is treated.
            if (result==null){
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents result is null");
            }
            //Reset UI situation
            txtEmpty.setVisibility(View.GONE);
            ibDeleteLocation.setVisibility(View.GONE);
            // Clearing the adapter first ensures no rows from an earlier response remain when this
            // one is empty or fails.
            lvInventory.setAdapter(null);

            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            if (responseEvaluater.IsResponseSuccesfull()){

                JSONObject jobject = new JSONObject(responseEvaluater.GetResponse());
                if (jobject.has("products")) {
                    JSONArray jarray = jobject.getJSONArray("products");

                    // An empty products array is handled like a missing key: the empty text and
                    // delete button are shown instead of the list.
                    if (jarray.length() != 0) {
                        products = new ArrayList<>();
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject info = jarray.getJSONObject(i);
                            Product product = new Product(info, getApplicationContext());
                            products.add(product);
                        }

                        ProductListAdapter adapter = new ProductListAdapter(getApplicationContext(), products, this);
                        lvInventory.setAdapter(adapter);
                        lvInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                                // A tap opens the product's inventory with its id and name, then
                                // finishes this screen so Back does not return to it.
                                Product product = (Product) lvInventory.getItemAtPosition(position);

                                Intent intent = new Intent(StorageLocationInventoryActivity.this, ProductInventoryActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("product", product.getId());
                                bundle.putString("productname", product.getName());

                                intent.putExtras(bundle);

                                startActivity(intent);
                                finish();
                            }
                        });

                        lvInventory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
                                // Remembered for the dialog handlers, which act on this product
                                // and the current location.
                                selectedProduct = (Product) lvInventory.getItemAtPosition(position);

                                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(StorageLocationInventoryActivity.this);
                                android.view.LayoutInflater inflater = getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.dialog_out_move_info, (ViewGroup) findViewById(R.id.rlProductOnLocation));

                                dialogBuilder.setView(dialogView);
                                // The shown dialog is kept so the dialog handlers can dismiss it
                                // before navigating away.
                                dialog = dialogBuilder.show();

                                // Returning true consumes the long press, so the plain item click
                                // does not also fire.
                                return true;
                            }
                        });


                        // hideProgressBar forces the list VISIBLE and enables sharing, so it runs
                        // first and the visibility settings after it decide what is shown; in the
                        // empty branches below, reversing the order would leave the list showing
                        // instead of the empty text.
                        hideProgressBar();
                        txtEmpty.setVisibility(View.GONE);
                        ibDeleteLocation.setVisibility(View.GONE);
                        lvInventory.setVisibility(View.VISIBLE);
                    } else{
                        hideProgressBar();

                        txtEmpty.setVisibility(View.VISIBLE);
                        ibDeleteLocation.setVisibility(View.VISIBLE);
                        lvInventory.setVisibility(View.GONE);
                    }


                } else{
                    hideProgressBar();

                    txtEmpty.setVisibility(View.VISIBLE);
                    ibDeleteLocation.setVisibility(View.VISIBLE);
                    lvInventory.setVisibility(View.GONE);

                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents has no products - " + responseEvaluater.getStatusMessage());
                }
            }
            else{
                hideProgressBar();

                txtEmpty.setVisibility(View.VISIBLE);
                ibDeleteLocation.setVisibility(View.VISIBLE);
                lvInventory.setVisibility(View.GONE);

                // A status starting with the no-products-in-stock message is the normal empty case
                // and is not logged; every other failure message is.
                if (!responseEvaluater.getStatusMessage().startsWith("Error: No products in stock at this location")) {
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents - " + responseEvaluater.getStatusMessage());
                }
            }

        } catch (Exception e) {
            hideProgressBar();

            txtEmpty.setVisibility(View.VISIBLE);
            // After an exception the empty text is shown but the delete button stays hidden, so
            // deletion is offered only after a response was actually evaluated.
            ibDeleteLocation.setVisibility(View.GONE);
            lvInventory.setVisibility(View.GONE);

            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Also hides the list and disables sharing while a request is running; exceptions are only
     * logged.
     */
    public void showProgressBar(){
        try {
            pgbLoadingItems.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.INVISIBLE);
            btnShare.setEnabled(false);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    public void hideProgressBar(){
        try {
            pgbLoadingItems.setVisibility(View.INVISIBLE);
            lvInventory.setVisibility(View.VISIBLE);
            btnShare.setEnabled(true);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Passes the text from getShareString to a chooser, so the user picks the receiving app each
     * time.
     */
    public void btnShareClick(View v){

        try {
            String shareText = getShareString(products);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Example: location A1 with products Bolt (amount 3) and Nut (amount 10) gives A1:, then Bolt
     * - 3 and Nut - 10 each followed by the pieces string, one per line with the platform line
     * separator; null products gives just the header line.
     */
    public String getShareString(ArrayList<Product> products){
        try{
            String returnString = mLocationName + ":" + System.getProperty("line.separator");
            if(products != null){
                int itemsCount = products.size();

                for (int i = 0; i < itemsCount; i++) {
                    Product product = products.get(i);
                    returnString += product.getName() + " - " + product.getAmount().toString() + " " + getString(R.string.pieces) + System.getProperty("line.separator");
                }
            }

            return returnString;
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
        }
        // Reached only after an exception, so any failure while building the text yields an empty
        // string.
        return "";
    }

    /**
     * Asks for confirmation first; only OK calls deleteLocation, while Cancel just closes the
     * dialog.
     */
    public void btnDeleteLocation(View v){
        try {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(StorageLocationInventoryActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.deletethislocation));
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteLocation();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            //Displaying the alert dialog
            alertDialogBuilder.show();
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Posts a deletelocation request identifying the location by name; an exception while starting
     * it only prints a stack trace.
     */
    public void deleteLocation(){
        try {
            Map<String, String> params = new HashMap<>();
            params.put("deletelocation", mLocationName);

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception ex, String s) {
                    if (ex != null) {
                        // On a transport error the screen stays open and
                        // processResponseNewLocation is not called.
                        handleApiError(ex);
                        return;
                    }
                    processResponseNewLocation(s);
                }
            });
            wmsApi.post("deletelocation", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the delete result: a failed response shows the server's message through
     * DisplayMessage, a successful one finishes this activity.
     */
    public void processResponseNewLocation(String result){
        try {
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);

            if (!responseEvaluater.IsResponseSuccesfull()){
                responseEvaluater.DisplayMessage();
            } else {
                finish();
            }
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Dismisses the long-press dialog and opens OutActivity for selectedProduct at this location,
     * then finishes. The product id goes under the productname key, as in the other dialog
     * handlers.
     */
    public void onOutClick(View view) {
        try {
            // dialog and selectedProduct are set only by the long-click handler; before any long
            // press they are null, and the resulting exception is caught and logged.
            dialog.dismiss();

            Intent intent = new Intent(this, OutActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());
            bundle.putString("locationid", mLocationId.toString());

            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same pattern as onOutClick, opening MoveActivity with the product id and location id.
     */
    public void onMoveClick(View view) {
        try {
            dialog.dismiss();

            Intent intent = new Intent(this, MoveActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());
            bundle.putString("locationid", mLocationId.toString());

            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same pattern as onOutClick, opening InformationActivity with the product id and location id.
     */
    public void onInformationClick(View view) {
        try {
            dialog.dismiss();

            Intent intent = new Intent(this, InformationActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());
            bundle.putString("locationid", mLocationId.toString());

            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Unlike the other dialog handlers, only the product id is passed to ProductSelectActivity;
     * the location id is left out.
     */
    public void onProductClick(View view) {
        try {
            dialog.dismiss();

            Intent intent = new Intent(this, ProductSelectActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());

            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }
}
