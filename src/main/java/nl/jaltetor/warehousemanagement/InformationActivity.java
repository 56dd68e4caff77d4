/*
 * Looks up a product by the ID typed, picked from suggestions, scanned or passed in, and shows the
 * total amount, the storage locations holding it and its transactions. Every lookup goes through
 * getInfo, which posts the ID to the "information" endpoint and hands the response to
 * processResponseEvents. That method parses the JSON, fills both lists and sets which views show.
 * showProgressBar and hideProgressBar switch the same shared set of views between loading and
 * result states. Scanning only fills the ID field; a lookup follows when the user confirms it.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Extends the shared base activity, which supplies subscription10Required, handleApiError and
 * logGuiEvent.
 */
public class InformationActivity extends InventoryManagementBaseActivity {

    private AutoCompleteTextView edtTraceId;
    private Button btnAdd;
    /**
     * Shows one row per storage location. A tap on a row opens that location's inventory.
     */
    ListView lvInventory;
    private TextView txtEmpty;
    ProgressBar pgbLoadingItems;
    /**
     * Replaced on every getInfo call, so only the newest request's client is held here.
     */
    private WmsApi wmsApi;
    /**
     * Rebuilt only when a response has a non-empty "locations" array; otherwise it keeps the
     * previous lookup's list.
     */
    ArrayList<StorageLocationAmount> locations;
    private TextView lblLocations;
    private TextView lblTransactions;
    private TextView txtEmptyTransactions;
    ListView lvTransactions;
    /**
     * Rebuilt only when a response has a non-empty "transactions" array, in the same way as
     * locations.
     */
    ArrayList<Transaction> transactions;
    private Tracker mTracker;
    private TextView lblTotalItems;
    private static final String TAG = "InformationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_information);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            myToolbar.setBackgroundColor(Color.parseColor("#FF6FD700"));
            setSupportActionBar(myToolbar);
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Runs before any view is looked up, so a subscription check in the base class happens
            // first.
            subscription10Required();

            edtTraceId = (AutoCompleteTextView) findViewById(R.id.edtTraceId);
            btnAdd = (Button) findViewById(R.id.btnAdd);
            lvInventory = (ListView) findViewById(R.id.lvInventory);
            txtEmpty = (TextView) findViewById(R.id.txtEmpty);
            pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);
            lblLocations = (TextView) findViewById(R.id.lblLocations);
            lblTransactions = (TextView) findViewById(R.id.lblTransactions);
            lvTransactions = (ListView) findViewById(R.id.lvTransactions);
            txtEmptyTransactions = (TextView) findViewById(R.id.txtEmptyTransactions);
            lblTotalItems = (TextView) findViewById(R.id.lblTotalItems);

            // hideProgressBar makes the labels and lists visible, so they are hidden again right
            // after it; nothing shows until a lookup returns.
            hideProgressBar();
            lblLocations.setVisibility(View.GONE);
            lvInventory.setVisibility(View.GONE);
            lblTransactions.setVisibility(View.GONE);
            lvTransactions.setVisibility(View.GONE);
            lblTotalItems.setVisibility(View.GONE);

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Information");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The adapter gets the field's text at creation, which is empty here.
            edtTraceId.setAdapter(new AutocompleteAdapter(InformationActivity.this, edtTraceId.getText().toString()));

            edtTraceId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Closes the keyboard before the lookup so the result lists aren't covered.
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
                    getInfo(edtTraceId);
                }
            });

            edtTraceId.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the key-down half of Enter counts, so one press starts one lookup, not
                    // two.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                    {
                        // new Handler() binds to this thread's looper, so the delayed block runs
                        // 100 ms later on the UI thread. It closes the suggestion list, selects
                        // the text so the next scan or entry overwrites it, and then looks up the
                        // product.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtTraceId.dismissDropDown();
                                edtTraceId.selectAll();
                                getInfo(edtTraceId);
                            }
                        }, 100);
                        // Returning true consumes Enter, so the field does not get a newline or
                        // default key handling.
                        return true;
                    }
                    return false;
                }
            });

            // When started with a "productname" extra, the field is pre-filled and looked up at
            // once, with the keyboard kept hidden. Every other path still logs a GUI event, with
            // an empty name.
            Intent i = getIntent();
            if (i != null) {
                if (i.hasExtra("productname")) {
                    Bundle extras = i.getExtras();
                    if (extras != null) {
                        edtTraceId.setText(extras.getString("productname", ""));
                        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
                        edtTraceId.dismissDropDown();
                        // getInfo ignores its View argument and reads the ID from edtTraceId, so
                        // passing btnAdd changes nothing.
                        getInfo(btnAdd);
                        logGuiEvent(extras.getString("productname", ""));
                    } else {
                        logGuiEvent("");
                    }
                } else {
                    logGuiEvent("");
                }
            } else {
                logGuiEvent("");
            }
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Does nothing without camera permission. The setting picks the scanner:
     * BarcodeScannerActivity under request code 0 by default, or the ZXing integrator when the
     * setting is false.
     */
    public void onScanId(View v){
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                final SettingsProvider sp = SettingsProvider.getInstance(this);
                boolean useDm7BarcodeLib = sp.getSettingBool("useDm7BarcodeLib", true);
                if (useDm7BarcodeLib){
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    startActivityForResult(intent, 0);
                }
                else{
                    new IntentIntegrator(this).initiateScan();
                }
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 103 is answered by retrying the scan when granted, or by a toast
            // explaining that the camera is needed.
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onScanId(edtTraceId);
                } else {
                    Toast.makeText(this, getText(R.string.campermissionbarcode), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reads the same setting as onScanId to know which scanner produced this result. A result read
     * with the wrong path would be lost.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            final SettingsProvider sp = SettingsProvider.getInstance(this);
            boolean useDm7BarcodeLib = sp.getSettingBool("useDm7BarcodeLib", true);
            if (useDm7BarcodeLib) {
                // Request code 0 matches the startActivityForResult call in onScanId; results for
                // other codes are ignored on this path.
                if (requestCode == 0) {
                    if (resultCode == RESULT_OK) {
                        String contents = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        // Only fills the field. The lookup itself waits for Enter or a suggestion
                        // pick.
                        edtTraceId.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction(contents + " - " + format).build());
                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }
            }
            else{
                // ZXing's parser returns null for a result that is not its own. A cancelled scan
                // comes back with null contents and format, and both cases show the
                // unreadable-barcode toast.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    String contents = scanResult.getContents();
                    String format = scanResult.getFormatName();
                    if(format != null && contents != null) {
                        edtTraceId.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction(contents + " - " + format).build());
                    }
                    else{
                        showUnreadableBarcode();
                    }
                }
                else{
                    showUnreadableBarcode();
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void showUnreadableBarcode(){
        try {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("No code").build());
            Toast.makeText(getApplicationContext(), getString(R.string.novalidbarcode), Toast.LENGTH_LONG).show();
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * The listener gets an exception or the response text once the post completes. On error the
     * progress bar is hidden here; on success processResponseEvents hides it.
     */
    public void getInfo(View view) {
        try {
            Log.d(TAG, "getInfo - Start");
            showProgressBar();
            Map<String, String> params = new HashMap<>();
            params.put("productid", edtTraceId.getText().toString());

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception ex, String response) {
                    if(ex != null){
                        handleApiError(ex);
                        hideProgressBar();
                    }
                    else{
                        processResponseEvents(response);
                    }
                }
            });
            // Registered before posting so the completion cannot be missed.
            wmsApi.post("information", params);
            logGuiEvent("Product: " + edtTraceId.getText().toString());
            Log.d(TAG, "getInfo - End");
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    /**
     * Resets the inventory list and total first, so no data from the previous product stays on
     * screen. Each branch calls hideProgressBar before setting its own views, because
     * hideProgressBar makes all lists and labels visible. Calling it afterwards would undo a GONE
     * set for an empty section.
     */
    public void processResponseEvents(String result)  {
        try {
            txtEmpty.setVisibility(View.GONE);
            txtEmptyTransactions.setVisibility(View.VISIBLE);
            lvInventory.setAdapter(null);
            lblTotalItems.setText("");
            ResponseEvaluater evaluater = new ResponseEvaluater(this, result);
            if (evaluater.IsResponseSuccesfull()) {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);

                JSONObject responseObject = new JSONObject(evaluater.GetResponse());

                // The total line appears only when the response has "totalamount", for example
                // "<totalamount string>: 12".
                if(responseObject.has("totalamount")){
                    String totalItems = getString(R.string.totalamount) + ": " + responseObject.getString("totalamount");
                    lblTotalItems.setText(totalItems);
                    lblTotalItems.setVisibility(View.VISIBLE);
                }

                if (responseObject.has("locations")) {
                    JSONArray storageLocationAmountsJsonArray = responseObject.getJSONArray("locations");
                    // An empty array is treated like a missing key: the empty-text view shows
                    // instead of the list.
                    if (storageLocationAmountsJsonArray.length() != 0) {
                        locations = new ArrayList<>();
                        for (int i = 0; i < storageLocationAmountsJsonArray.length(); i++) {
                            JSONObject jsonObject = storageLocationAmountsJsonArray.getJSONObject(i);
                            StorageLocationAmount storageLocationAmount = new StorageLocationAmount(jsonObject);
                            locations.add(storageLocationAmount);
                        }

                        StorageLocationAmountListAdapter storageLocationAmountListAdapter = new StorageLocationAmountListAdapter(getApplicationContext(), locations, InformationActivity.this);
                        lvInventory.setAdapter(storageLocationAmountListAdapter);
                        lvInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Takes the row by position from the list view's adapter, the
                                // StorageLocationAmountListAdapter set just above.
                                StorageLocation clickedStorageLocation = (StorageLocation) lvInventory.getItemAtPosition(position);

                                Intent intent = new Intent(InformationActivity.this, StorageLocationInventoryActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("locationname", clickedStorageLocation.getName());
                                extras.putString("locationid", clickedStorageLocation.getId().toString());
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        });


                        Utility.setListViewHeightBasedOnChildren(lvInventory);

                        hideProgressBar();
                        txtEmpty.setVisibility(View.GONE);
                        lvInventory.setVisibility(View.VISIBLE);
                    } else {
                        hideProgressBar();
                        txtEmpty.setVisibility(View.VISIBLE);
                        lvInventory.setVisibility(View.GONE);
                    }
                } else {
                    hideProgressBar();
                    txtEmpty.setVisibility(View.VISIBLE);
                    lvInventory.setVisibility(View.GONE);
                }

                if(responseObject.has("transactions")){
                    JSONArray transactionsJsonArray = responseObject.getJSONArray("transactions");
                    if (transactionsJsonArray.length() != 0) {
                        transactions = new ArrayList<>();
                        for (int i = 0; i < transactionsJsonArray.length(); i++) {
                            JSONObject jsonObject = transactionsJsonArray.getJSONObject(i);
                            // Each transaction is built from its JSON object plus a context.
                            Transaction transaction = new Transaction(jsonObject, getApplicationContext());
                            transactions.add(transaction);
                        }

                        TransactionListAdapter transactionListAdapter = new TransactionListAdapter(getApplicationContext(), transactions, InformationActivity.this);
                        lvTransactions.setAdapter(transactionListAdapter);

                        Utility.setListViewHeightBasedOnChildren(lvTransactions);

                        hideProgressBar();
                        txtEmptyTransactions.setVisibility(View.GONE);
                        lvTransactions.setVisibility(View.VISIBLE);
                    } else {
                        hideProgressBar();
                        txtEmptyTransactions.setVisibility(View.VISIBLE);
                        lvTransactions.setVisibility(View.GONE);
                    }
                }
                else{
                    hideProgressBar();
                    txtEmptyTransactions.setVisibility(View.VISIBLE);
                    lvTransactions.setVisibility(View.GONE);
                }
            }
            else{
                hideProgressBar();
                txtEmpty.setVisibility(View.VISIBLE);
                lvInventory.setVisibility(View.GONE);
                txtEmptyTransactions.setVisibility(View.VISIBLE);
                lvTransactions.setVisibility(View.GONE);
                // An "Error: Unable to find product" status is an expected outcome for an unknown
                // ID, so only other failures go to the error log.
                if(!evaluater.getStatusMessage().startsWith("Error: Unable to find product")){
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents - " + evaluater.getStatusMessage());
                }
            }

            // Runs for success and failure alike, so the evaluater's user message shows whichever
            // way the request went.
            if (evaluater.HasUserMessage()) {
                evaluater.DisplayUserMessage();
            }
        } catch (Exception ex) {
            // Any parse or view error leaves both sections in their empty state, with the progress
            // bar hidden.
            hideProgressBar();
            txtEmpty.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.GONE);
            txtEmptyTransactions.setVisibility(View.VISIBLE);
            lvTransactions.setVisibility(View.GONE);
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * INVISIBLE keeps the lists' layout space while loading, so the screen does not jump. The
     * total line uses GONE and gives up its space.
     */
    public void showProgressBar(){
        try {
            pgbLoadingItems.setVisibility(View.VISIBLE);
            lvInventory.setVisibility(View.INVISIBLE);
            lblTransactions.setVisibility(View.INVISIBLE);
            lvTransactions.setVisibility(View.INVISIBLE);
            lblLocations.setVisibility(View.INVISIBLE);
            lblTotalItems.setVisibility(View.GONE);
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Sets every result view visible, whatever data exists. Callers hide empty sections
     * afterwards.
     */
    public void hideProgressBar(){
        try {
            pgbLoadingItems.setVisibility(View.INVISIBLE);
            lvInventory.setVisibility(View.VISIBLE);
            lblTransactions.setVisibility(View.VISIBLE);
            lvTransactions.setVisibility(View.VISIBLE);
            lblLocations.setVisibility(View.VISIBLE);
            lblTotalItems.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }
}
