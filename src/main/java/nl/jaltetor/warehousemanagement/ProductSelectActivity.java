/*
 * Lets the user look up products by id. The id comes from typed text, an autocomplete choice, a
 * barcode scan or a "productname" extra, and getProducts posts it to the "getproducts" call of
 * WmsApi. The reply goes to processResponseEvents, which parses the "products" array into Product
 * objects and binds them to the list, or shows the empty text. A tap opens the product for
 * editing; a long press stores the product and opens a dialog whose handlers go to the information
 * screen or reopen this screen for that product. Scanning uses BarcodeScannerActivity or the ZXing
 * IntentIntegrator, chosen by the "useDm7BarcodeLib" setting, and onActivityResult reads the
 * result by the same setting.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSelectActivity extends InventoryManagementBaseActivity {

    ProgressBar pgbLoadingItems;
    ArrayList<Product> products;
    private AutoCompleteTextView edtTraceId;
    private TextView lblProducts;
    private ListView lvProducts;
    private WmsApi wmsApi;
    private TextView txtEmpty;
    /**
     * Set by the long press and read by the two dialog handlers.
     */
    private Product selectedProduct;
    private AlertDialog dialog;
    private final static String TAG = "ProdSelectAct";
    /**
     * Assigned in onCreate and reused to send scan events.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_product_select);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            txtEmpty = findViewById(R.id.txtEmpty);
            lvProducts = findViewById(R.id.lvProducts);
            pgbLoadingItems = findViewById(R.id.pgbLoadingItems);
            lblProducts = findViewById(R.id.lblProducts);
            edtTraceId = findViewById(R.id.edtTraceId);
            AutocompleteAdapter dataAdapter = new AutocompleteAdapter(this, edtTraceId.getText().toString());
            edtTraceId.setAdapter(dataAdapter);
            // Choosing a suggestion hides the soft keyboard and runs the search at once.
            edtTraceId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    InputMethodManager imm = (InputMethodManager) ProductSelectActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
                    getProducts(edtTraceId);
                }
            });

            mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
            mTracker.setScreenName("ProductSelectActivity");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Starts in the idle state with the list visible.
            hideProgressBar();

            Intent intent = getIntent();
            if (intent != null) {
                // When started with a "productname" extra, as onProductClick does, the field is
                // filled in and searched at once; logGuiEvent is called once on every path, with
                // an empty string when there is no product.
                if (intent.hasExtra("productname")) {
                    Bundle bndl = intent.getExtras();
                    if (bndl != null) {
                        edtTraceId.setText(bndl.getString("productname", ""));
                        // Keeps the soft keyboard hidden for the filled-in search; setText on an
                        // AutoCompleteTextView can start filtering, so the dropdown is dismissed
                        // as well.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        edtTraceId.dismissDropDown();
                        getProducts(edtTraceId);
                        logGuiEvent("Product: " + bndl.getString("productname", ""));
                    }
                    else
                        logGuiEvent("");
                }
                else
                    logGuiEvent("");
            }
            else
                logGuiEvent("");

        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Does nothing visible when hasCameraPermission is false; the permission result handler calls
     * this again once the camera is granted. The setting defaults to true, and then
     * BarcodeScannerActivity is started with request code 0, which onActivityResult checks;
     * otherwise the ZXing scanner is launched.
     */
    public void onScanId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                boolean useDm7BarcodeLib = SettingsProvider.getInstance(this).getSettingBool("useDm7BarcodeLib", true);
                if (useDm7BarcodeLib) {
                    Intent gotoBarcodeScannerActivity = new Intent(this, BarcodeScannerActivity.class);
                    startActivityForResult(gotoBarcodeScannerActivity, 0);
                }
                else
                    new IntentIntegrator(this).initiateScan();
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission requested for barcode scanning
            case 103:
                // A grant retries the scan; a denial or an empty result array shows a long toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onScanId(edtTraceId);
                else
                    Toast.makeText(this, getText(R.string.campermissionbarcode), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * The scanned text is only written into the field and no search is started here. The setting
     * is read again, so the branch matches the scanner that onScanId started as long as the
     * setting has not changed in between.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            boolean useDm7BarcodeLib = SettingsProvider.getInstance(this).getSettingBool("useDm7BarcodeLib", true);
            if (useDm7BarcodeLib) {
                if (requestCode == 0) {
                    if (resultCode == RESULT_OK) {
                        // The built-in scanner returns its text and format in the "SCAN_RESULT"
                        // and "SCAN_RESULT_FORMAT" extras; a cancelled scan counts as unreadable,
                        // and other result codes are ignored.
                        String contents = intent.getStringExtra("SCAN_RESULT");
                        String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                        edtTraceId.setText(contents);
                        // Each successful scan is sent to analytics as a "Scan Id" event whose
                        // action is the contents and format joined by " - ".
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction("" + contents + " - " + format).build());
                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }
            } else {
                // parseActivityResult gives null for a result that does not come from its scan;
                // that case and a scan without contents or format both count as unreadable.
                IntentResult barResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (barResult != null) {
                    String contents = barResult.getContents();
                    String format = barResult.getFormatName();
                    if (format != null && contents != null) {
                        edtTraceId.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction("" + contents + " - " + format).build());
                    }
                    else
                        showUnreadableBarcode();
                }
                else
                    showUnreadableBarcode();
            }
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Records a "No code" event and tells the user with a long toast.
     */
    public void showUnreadableBarcode() {
        try {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("No code").build());
            Toast.makeText(getApplicationContext(), getString(R.string.novalidbarcode), Toast.LENGTH_LONG).show();
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; posts the field's current text under
     * "productid". On an API error the callback hides the bar, otherwise processResponseEvents
     * does.
     */
    public void getProducts(View view) {
        try {
            showProgressBar();
            Map<String, String> values = new HashMap<>();
            values.put("productid", edtTraceId.getText().toString());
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
            wmsApi.post("getproducts", values);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    /**
     * Every outcome hides the progress bar and shows either the list with its label or the empty
     * text; the empty state covers a failed evaluation, a missing or null "products" value, an
     * empty array, and a parsing exception.
     */
    public void processResponseEvents(String response) {
        try {
            txtEmpty.setVisibility(View.GONE);
            lvProducts.setAdapter(null);
            ResponseEvaluater evaluater = new ResponseEvaluater(this, response);
            if (evaluater.IsResponseSuccesfull()) {
                JSONObject parent = new JSONObject(evaluater.GetResponse());
                if (parent.has("products")) {
                    // has() alone is not enough: a key present with JSON null would make
                    // getJSONArray throw, so null is shown as an empty result.
                    if (!parent.isNull("products")) {
                        // The keyboard is hidden once the reply holds a product list, even if that
                        // list turns out empty.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
                        JSONArray jArray = parent.getJSONArray("products");
                        if (jArray.length() != 0) {
                            products = new ArrayList<Product>();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject oneObject = jArray.getJSONObject(i);
                                // Each array element becomes one Product, built with the
                                // application context.
                                Product pro = new Product(oneObject, getApplicationContext());
                                products.add(pro);
                            }
                            final ProductWithoutAmountListAdapter adapter = new ProductWithoutAmountListAdapter(getApplicationContext(), products, this);
                            lvProducts.setAdapter(adapter);
                            lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    final Product pro = (Product) lvProducts.getItemAtPosition(position);

                                    // Unlike the dialog handlers, this does not finish, so back
                                    // returns to the result list.
                                    Intent myIntent = new Intent(ProductSelectActivity.this, ProductEditActivity.class);
                                    Bundle bndl = new Bundle();
                                    bndl.putString("productid", pro.getId());
                                    myIntent.putExtras(bndl);
                                    startActivity(myIntent);
                                }
                            });
                            // Returns true to consume the long press so the edit screen does not
                            // open as well.
                            lvProducts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                                    selectedProduct = (Product) lvProducts.getItemAtPosition(position);
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProductSelectActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.dialog_productinformation, (ViewGroup) findViewById(R.id.rlProductOnLocation));
                                    dialogBuilder.setView(dialogView);
                                    dialog = dialogBuilder.show();
                                    return true;
                                }
                            });
                            Utility.setListViewHeightBasedOnChildren(lvProducts);
                            hideProgressBar();
                            txtEmpty.setVisibility(View.GONE);
                            lvProducts.setVisibility(View.VISIBLE);
                            lblProducts.setVisibility(View.VISIBLE);
                        } else {
                            hideProgressBar();
                            txtEmpty.setVisibility(View.VISIBLE);
                            lvProducts.setVisibility(View.GONE);
                            lblProducts.setVisibility(View.GONE);
                        }
                    } else {
                        hideProgressBar();
                        txtEmpty.setVisibility(View.VISIBLE);
                        lvProducts.setVisibility(View.GONE);
                        lblProducts.setVisibility(View.GONE);
                    }
                } else {
                    hideProgressBar();
                    txtEmpty.setVisibility(View.VISIBLE);
                    lvProducts.setVisibility(View.GONE);
                    lblProducts.setVisibility(View.GONE);
                    // Only the missing-key case is logged; a null or empty list is shown without
                    // logging.
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents - no products - " + evaluater.getStatusMessage());
                }
            } else {
                hideProgressBar();
                txtEmpty.setVisibility(View.VISIBLE);
                lvProducts.setVisibility(View.GONE);
                lblProducts.setVisibility(View.GONE);
                // A status starting with "Error: No valid ProductId" shows the empty state without
                // logging; other failure statuses are logged.
                if (!evaluater.getStatusMessage().startsWith("Error: No valid ProductId"))
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents - " + evaluater.getStatusMessage());
            }
        }
        catch (Exception ex) {
            hideProgressBar();
            txtEmpty.setVisibility(View.VISIBLE);
            lvProducts.setVisibility(View.GONE);
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Uses INVISIBLE so the list keeps its space; the label's visibility is left as it was.
     */
    public void showProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.VISIBLE);
            lvProducts.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void hideProgressBar() {
        try {
            pgbLoadingItems.setVisibility(View.INVISIBLE);
            lvProducts.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Needs the long press to have set dialog and selectedProduct; passes the product id under the
     * "productname" key and closes this screen.
     */
    public void onInformationClick(View view) {
        try {
            dialog.dismiss();

            Intent myIntent = new Intent(this, InformationActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());

            myIntent.putExtras(bundle);
            startActivity(myIntent);
            finish();
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Reopens this same activity for the chosen product: e.g. for a product with id "A100" it
     * starts a new ProductSelectActivity with "productname" set to "A100", whose onCreate puts
     * "A100" in the field and calls getProducts, while finish() closes the current one.
     */
    public void onProductClick(View view) {
        try {
            dialog.dismiss();

            Intent myIntent = new Intent(this, ProductSelectActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("productname", selectedProduct.getId());

            myIntent.putExtras(bundle);
            startActivity(myIntent);
            finish();
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }
}
