/*
 * Screen for booking stock in. The user types or scans a product id, picks a location and sets an
 * amount, then posts an "in" request to WmsApi. A setting read in onCreate selects one of two
 * location modes. useBarcodeLocation shows a scanned location text field. dontUseBarcodeLocation
 * fills a spinner from a "getlocations" call and restores the last chosen location. Scans go
 * either to BarcodeScannerActivity, with request code 0 for the id and 1 for the location, or to
 * the ZXing integrator, where _scanProductId records which field gets the result. postInProgress
 * is set by uploadProgress and cleared by uploadSuccesfull and uploadUnSuccesfull, and onAddClick
 * ignores clicks while it is set.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scan screen to add items to the inventory system.
 */
public class InActivity extends InventoryManagementBaseActivity {
    private static final String TAG = "InActivity";
    private Tracker mTracker;
    private AutoCompleteTextView edtTraceId;
    private Spinner sprLocations;
    private Button btnAdd;
    /**
     * Chooses the target field for a ZXing scan result. It is only read on the ZXing path, because
     * that path does not carry request codes 0 and 1.
     */
    private Boolean _scanProductId;
    /**
     * A new WmsApi is created for each request and replaces the previous one here.
     */
    private WmsApi wmsApi;
    private EditText txtInNumber;
    private ShowcaseView _showcaseView;
    /**
     * Index of the next tour step. Each showcase click increments it: 0 shows the amount, 1 the
     * location, 2 the add button and 3 hides the tour. Values above 3 match no case and do
     * nothing.
     */
    private Integer _showCaseCounter = 0;
    /**
     * Guards against a second post while one is pending. uploadProgress sets it, and the success
     * and failure display methods clear it.
     */
    private boolean postInProgress = false;
    private TextView lblNumber;
    private RelativeLayout llInAmount;
    private EditText edtBarcodeLocation;
    private LinearLayout rlLocationId;

    /**
     * This actions will be executed when the view is created.
     * @param savedInstanceState is the bundle which is given as parameter in the event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is logged, and the screen stays as far as it got.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_in);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF17A31C"));

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            lblNumber = findViewById(R.id.lblNumber);
            llInAmount = findViewById(R.id.llInAmount);
            edtTraceId = findViewById(R.id.edtTraceId);
            sprLocations = findViewById(R.id.sprLocations);
            btnAdd = findViewById(R.id.btnAdd);
            txtInNumber = findViewById(R.id.txtInNumber);
            txtInNumber.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(22, 2)});
            edtBarcodeLocation = findViewById(R.id.edtBarcodeLocation);
            rlLocationId = findViewById(R.id.rlLocationId);

            // Defaults scan routing to the product id field until a location scan is started.
            _scanProductId = true;
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();

            mTracker.setScreenName("In");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The location mode is decided once per screen creation. Only the spinner mode starts
            // the locations request.
            if (SettingsProvider.getInstance(this).getSettingBool("useBarcodeLocation", false))
                useBarcodeLocation();
            else
                dontUseBarcodeLocation();

            // Prefills the amount from the stored default, or 1 when no default is stored.
            txtInNumber.setText(SettingsProvider.getInstance(this).getSettingInt("defaultInNumber", 1).toString());

            // Hiding the amount row leaves the prefilled value in txtInNumber, and onAddClick
            // still posts it as "amount".
            if (!SettingsProvider.getInstance(this).getSettingBool("useInNumber", true)) {
                lblNumber.setVisibility(View.GONE);
                llInAmount.setVisibility(View.GONE);
            }

            logGuiEvent("");

            // Runs before the focus request below, so the delayed keyboard hide scheduled by the
            // tour executes after the id field has taken focus.
            checkTourGuide();

            edtTraceId.requestFocus();

        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will start a barcode scan activity for the product id.
     *
     * @param view is the current view.
     */
    public void onScanId(View view) {

        // When hasCameraPermission returns false, this method starts no scan.
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                _scanProductId = true;

                // Request code 0 marks a product id scan for onActivityResult.
                if (SettingsProvider.getInstance(this).getSettingBool("useDm7BarcodeLib", true)) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    // The ZXing integrator returns through its own request code, so the
                    // _scanProductId value set above decides the target field.
                    new IntentIntegrator(this).initiateScan();
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will start a barcode scan activity for the id barcode location.
     *
     * @param view is the current view.
     */
    public void onScanLocationId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                // Routes a ZXing result to the location field. On the built-in scanner path,
                // request code 1 does the same job.
                _scanProductId = false;

                if (SettingsProvider.getInstance(this).getSettingBool("useDm7BarcodeLib", true)) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    new IntentIntegrator(this).initiateScan();
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 103 is handled. When permission is granted it retries the product id
        // scan, and when it is refused or cancelled, meaning grantResults is empty, it shows a
        // toast explaining that the camera is needed.
        switch (requestCode) {
            // camera permission request
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onScanId(edtTraceId);
                 else
                     Toast.makeText(this,getText(R.string.campermissionbarcode), Toast.LENGTH_LONG).show();


            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);

            // The setting is read again here, so a result is parsed as a built-in scanner result
            // only while the setting still matches the one used at launch.
            if (SettingsProvider.getInstance(this).getSettingBool("useDm7BarcodeLib", true)) {
                if (requestCode == 0) {
                    if (resultCode == RESULT_OK) {
                        String contents = intent.getStringExtra("SCAN_RESULT");
                        String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                        edtTraceId.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scan Id")
                                .setAction(contents + " - " + format)
                                .build());

                        // In barcode-location mode the next step is the location, so focus moves
                        // there with its text selected, and a new scan or typed value replaces the
                        // old one.
                        if (SettingsProvider.getInstance(this).getSettingBool("useBarcodeLocation", false)) {
                            edtBarcodeLocation.selectAll();
                            edtBarcodeLocation.requestFocus();
                        }

                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }

                // Request code 1 fills the location field only. Focus is not moved.
                if (requestCode == 1) {
                    if (resultCode == RESULT_OK) {
                        String contents = intent.getStringExtra("SCAN_RESULT");
                        String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                        edtBarcodeLocation.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scan Location")
                                .setAction(contents + " - " + format)
                                .build());

                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }
            } else {
                // Returns null when the request code does not belong to the integrator, which is
                // reported below as an unreadable barcode.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null) {
                    String contents = scanningResult.getContents();
                    String format = scanningResult.getFormatName();

                    // The integrator leaves contents and format null when nothing was scanned, so
                    // both must be present before a field is filled.
                    if (format != null && contents != null) {
                        if (_scanProductId) {
                            edtTraceId.setText(contents);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Scan Id")
                                    .setAction(contents + " - " + format)
                                    .build());

                            if (SettingsProvider.getInstance(this).getSettingBool("useBarcodeLocation", false)) {
                                edtBarcodeLocation.selectAll();
                                edtBarcodeLocation.requestFocus();
                            }
                        } else {
                            edtBarcodeLocation.setText(contents);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Scan Id Location")
                                    .setAction(contents + " - " + format)
                                    .build());
                        }
                    } else {
                        showUnreadableBarcode();
                    }
                } else {
                    showUnreadableBarcode();
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Show that a barcode is not readable.
     */
    public void showUnreadableBarcode() {
        try {
            // Sends a "Scan"/"No code" analytics event, then shows a long toast using the
            // application context.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Scan")
                    .setAction("No code")
                    .build());

            Toast.makeText(getApplicationContext(), getString(R.string.novalidbarcode), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Posts "getlocations" with no parameters. The callback sends a transport exception to
     * handleApiError and a response body to processLocations.
     */
    public void getLocations() {
        try {

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception result, String response) {
                    if (result != null)
                        handleApiError(result);
                    else
                        processLocations(response);
                }
            });
            wmsApi.post("getlocations", new HashMap<String, String>());
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }

    }


    /**
     * Process the locations from the system.
     *
     * @param result is the result of the request.
     */
    public void processLocations(String result) {
        try {
            // A null result is only logged. Processing continues, and ResponseEvaluater decides
            // whether it counts as a success.
            if (result == null)
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations result is null");

            Log.d(TAG, "" + result);

            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);

            if (responseEvaluater.IsResponseSuccesfull()) {
                JSONObject jsonObject = new JSONObject(responseEvaluater.GetResponse());
                if (jsonObject.has("locations")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("locations");

                    // An empty "locations" array leaves the spinner as it was, so onAddClick can
                    // find no selected item and reject the post.
                    if (jsonArray.length() != 0) {
                        StorageLocation[] locations = new StorageLocation[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonNewObject = jsonArray.getJSONObject(i);
                            StorageLocation location = new StorageLocation(jsonNewObject);
                            locations[i] = location;
                        }

                        StorageLocationSpinAdapter locationDataAdapter = new StorageLocationSpinAdapter(this, android.R.layout.simple_spinner_item, locations);

                        locationDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        sprLocations.setAdapter(locationDataAdapter);
                        // Restores the stored location by id rather than by position, with index 0
                        // as the fallback. For example, ids [4, 7, 9] with a stored 7 select
                        // position 1, and a stored 5 selects position 0.
                        int selectedItem = 0;
                        for (int i = 0; i < sprLocations.getCount(); i++) {
                            StorageLocation currentItem = (StorageLocation) sprLocations.getItemAtPosition(i);
                            if (currentItem.getId().intValue() == SettingsProvider.getInstance(this).getSettingInt("selectedLocationItem", 0).intValue()) {
                                selectedItem = i;
                                break;
                            }
                        }
                        // The selection fires the spinner listener from dontUseBarcodeLocation,
                        // which writes the selected id back to "selectedLocationItem".
                        sprLocations.setSelection(selectedItem);
                    }
                } else {
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations no locations - " + responseEvaluater.getStatusMessage());
                }
            } else {
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations - " + responseEvaluater.getStatusMessage());
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will do the api call to add an item in a specific location.
     *
     * @param view is the current view.
     */
    public void onAddClick(View view) {
        try {
            // While a post is pending, the click is dropped without feedback.
            if (!postInProgress) {
                // Progress is shown before validation, so every early exit below must call
                // uploadUnSuccesfull to clear postInProgress again.
                uploadProgress();

                if (!edtTraceId.getText().toString().equals("")) {
                    Map<String, String> postData = new HashMap<>();
                    postData.put("productid", edtTraceId.getText().toString());
                    // The amount is sent as raw text. It can be empty if the user cleared the
                    // field.
                    postData.put("amount", txtInNumber.getText().toString());
                    // The mode setting is read per post, so the key sent is either "locationname",
                    // the scanned text, or "locationid", the spinner id, but never both.
                    if (SettingsProvider.getInstance(this).getSettingBool("useBarcodeLocation", false)) {
                        postData.put("locationname", edtBarcodeLocation.getText().toString());
                    } else {
                        // The spinner has no selection when the locations request failed or
                        // returned nothing.
                        if (sprLocations.getSelectedItem() == null) {
                            uploadUnSuccesfull();
                            Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                            return;
                        }

                        postData.put("locationid", ((StorageLocation) sprLocations.getSelectedItem()).getId().toString());
                    }

                    wmsApi = new WmsApi(this);
                    wmsApi.setOnActionComplededListener(new IActionCompleted() {
                        @Override
                        public void onActionCompleted(Exception result, String response) {
                            if (result != null)
                                handleApiError(result);
                            else
                                processAdd(response);
                        }
                    });
                    // The post is asynchronous. The result comes back through processAdd, or
                    // through handleApiError on an exception.
                    wmsApi.post("in", postData);
                } else {
                    uploadUnSuccesfull();
                    Toast.makeText(this, getString(R.string.emptyid), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This event will be executed when the api call is done to add an item.
     *
     * @param result is the result of the api call.
     */
    public void processAdd(String result) {
        try {
            if (result == null)
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processAdd result is null");

            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);

            // Three outcomes: success with no message clears the id for the next item. Failure
            // without an evaluator message shows the raw "error" field. Any error or warning
            // message is shown by the evaluator.
            if (responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadSuccesfull();
                Toast.makeText(this, getString(R.string.added), Toast.LENGTH_SHORT).show();
            } else if (!responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadUnSuccesfull();
                // The raw result is parsed as JSON. If it is not JSON, the JSONException is logged
                // by the catch below, after the failure icon is already set.
                JSONObject jsonobj = new JSONObject(result);
                if (jsonobj.has("error"))
                    Toast.makeText(this, getString(R.string.oopserror) + ": " + jsonobj.getString("error"), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.oopserror), Toast.LENGTH_LONG).show();

            } else {
                uploadUnSuccesfull();
                responseEvaluater.DisplayMessage();
            }

            // A user message is shown in addition to the outcome above, whatever that outcome was.
            if (responseEvaluater.HasUserMessage())
                responseEvaluater.DisplayUserMessage();

        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will show that the post has succeeded.
     */
    public void uploadSuccesfull() {
        try {
            postInProgress = false;
            // Converts 20 dp to pixels for the current screen density. Bounds must be set by hand
            // because setCompoundDrawables draws using the drawable's own bounds.
            Float drawableHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.check48);
            img.setBounds(0, 0, drawableHeight.intValue(), drawableHeight.intValue());
            btnAdd.setCompoundDrawables(null, null, img, null);
            // Only the product id is cleared. The amount and location stay for the next item.
            edtTraceId.setText("");
            edtTraceId.requestFocus();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will show that the post has failed.
     */
    public void uploadUnSuccesfull() {
        try {
            // The product id is kept so the user can correct it and post again.
            postInProgress = false;
            Float drawableHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.exclamation);
            img.setBounds(0, 0, drawableHeight.intValue(), drawableHeight.intValue());
            btnAdd.setCompoundDrawables(null, null, img, null);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This action will show that the post is in progress.
     */
    public void uploadProgress() {
        try {
            // The icon shows a pending post. The flag stays set until a success or failure display
            // method clears it.
            postInProgress = true;
            Float drawableHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.progress);
            img.setBounds(0, 0, drawableHeight.intValue(), drawableHeight.intValue());
            btnAdd.setCompoundDrawables(null, null, img, null);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This event will remove one from the in no.
     *
     * @param view is the current view.
     */
    public void onSubtractAmountClick(View view) {
        try {
            // An empty field resets to 1 instead of being parsed, because parsing an empty string
            // would throw.
            if (txtInNumber.getText().toString().equalsIgnoreCase("")) {
                txtInNumber.setText("1");
            } else {
                // Text that is not a number throws NumberFormatException. It is logged and the
                // field is left unchanged.
                BigDecimal inNumber = new BigDecimal(txtInNumber.getText().toString());
                // Subtracts only above 1, so the result never drops below 0. For example, 3.25
                // becomes 2.25, 1.5 becomes 0.5, and 1 or 0.5 stay as they are.
                if (inNumber.compareTo(BigDecimal.ONE) > 0)
                    inNumber = inNumber.subtract(BigDecimal.ONE);

                txtInNumber.setText(inNumber.toString());
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * This event will add one to the in no.
     *
     * @param view is the current view.
     */
    public void onAddAmountClick(View view) {
        try {
            if (txtInNumber.getText().toString().equalsIgnoreCase("")) {
                txtInNumber.setText("1");
            } else {
                BigDecimal inNumber = new BigDecimal(txtInNumber.getText().toString());
                // Adds only while the value is below Long.MAX_VALUE. Values at or above it are
                // written back unchanged, in BigDecimal's plain or scientific string form.
                if (inNumber.compareTo(new BigDecimal(Long.MAX_VALUE)) < 0)
                    inNumber = inNumber.add(BigDecimal.ONE);

                txtInNumber.setText(inNumber.toString());
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Open a browser to explain this functionality works.
     *
     * @param item Menu item that is clicked.
     */
    public void onHelpClick(MenuItem item) {
        try {
            // Opens the help page in whatever app handles the view intent. If no app can, the
            // exception is logged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inventory.example/faq/#inbound"));
            startActivity(browserIntent);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Show that the custom location is used by barcode scanner.
     */
    public void useBarcodeLocation() {
        // Shows the location text field and hides the spinner. The locations list is not requested
        // in this mode.
        rlLocationId.setVisibility(View.VISIBLE);
        sprLocations.setVisibility(View.GONE);
        edtTraceId.setNextFocusForwardId(R.id.edtBarcodeLocation);

        // Enter on the id field is consumed, so it does not act on the field. After 500 ms focus
        // moves to the location field and the soft keyboard is requested.
        edtTraceId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // move focus to the location field
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler was created on the UI thread inside the key listener, so
                            // run() is already on it and runOnUiThread executes immediately.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    edtTraceId.clearFocus();
                                    edtBarcodeLocation.requestFocus();

                                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edtBarcodeLocation,
                                            InputMethodManager.SHOW_IMPLICIT);

                                }
                            });
                        }
                    }, 500);

                    return true;
                }
                return false;
            }
        });

        // Enter on the location field posts the item after 500 ms, then clears both fields and
        // returns to the id field for the next scan.
        edtBarcodeLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // add the item and reset the fields
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onAddClick reads both fields synchronously, so clearing them
                                    // right after it returns does not change the posted values.
                                    onAddClick(edtBarcodeLocation);
                                    edtTraceId.setText("");
                                    edtBarcodeLocation.setText("");
                                    edtTraceId.requestFocus();
                                }
                            });
                        }
                    }, 500);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Show that the default location is used from the api call.
     */
    public void dontUseBarcodeLocation() {
        // Hides the scanned location field and shows the spinner, which getLocations fills below.
        rlLocationId.setVisibility(View.GONE);
        sprLocations.setVisibility(View.VISIBLE);

        // Persists the chosen location id so that processLocations can preselect it on the next
        // visit.
        sprLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SettingsProvider.getInstance(InActivity.this).setSettingInt("selectedLocationItem", ((StorageLocation) sprLocations.getSelectedItem()).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        getLocations();

        // The suggestion adapter is built with the current id text.
        edtTraceId.setAdapter(new AutocompleteAdapter(this, edtTraceId.getText().toString()));

        // Picking a suggestion hides the soft keyboard.
        edtTraceId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
            }
        });

        // On Enter, suggestions are removed and the popup dismissed so no dropdown covers the
        // screen while posting. The text is selected so the next scan overwrites it, then a new
        // adapter is attached with the current text.
        edtTraceId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    edtTraceId.setAdapter(null);
                    edtTraceId.dismissDropDown();
                    edtTraceId.selectAll();
                    onAddClick(edtTraceId);
                    edtTraceId.setAdapter(new AutocompleteAdapter(InActivity.this, edtTraceId.getText().toString()));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Check if the tour guide needs to be shown.
     */
    private void checkTourGuide() {
        // The tour is shown only until its final step stores "CompletedTourGuideIn" as true.
        try {
            // check if we need to launch the showcase
            if (!SettingsProvider.getInstance(this).getSettingBool("CompletedTourGuideIn", false)) {
                // custom click listener on showcase


                View.OnClickListener sc = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first step, the id field, is set when the view is built below. Each
                        // click moves the highlight to the next target selected by
                        // _showCaseCounter.
                        switch (_showCaseCounter) {

                            case 0:
                                _showcaseView.setShowcase(new ViewTarget(txtInNumber), true);
                                _showcaseView.setContentTitle(getText(R.string.amount));
                                _showcaseView.setContentText(getText(R.string.showcaseinamount));

                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(),
                                        0);

                                break;
                            case 1:
                                _showcaseView.setShowcase(new ViewTarget(sprLocations), true);
                                _showcaseView.setContentTitle(getText(R.string.location));
                                _showcaseView.setContentText(getText(R.string.showcaseinlocation));

                                break;
                            case 2:
                                _showcaseView.setShowcase(new ViewTarget(btnAdd), true);
                                _showcaseView.setContentTitle(getText(R.string.add));
                                _showcaseView.setContentText(getText(R.string.showcaseinadd));

                                break;
                            case 3:
                                _showcaseView.hide();
                                SettingsProvider.getInstance(InActivity.this).setSettingBool("CompletedTourGuideIn", true);
                                break;
                        }
                        _showCaseCounter = _showCaseCounter + 1;
                    }
                };

                _showcaseView = new ShowcaseView.Builder(this)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setTarget(new ViewTarget(edtTraceId))
                        .setOnClickListener(sc)
                        .build();

                // set title and text
                _showcaseView.setContentTitle(getText(R.string.barcode));
                _showcaseView.setContentText(getText(R.string.showcaseinbarcode));

                // Runs after onCreate has finished, including the requestFocus on the id field,
                // and hides the keyboard so it does not cover the tour.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtTraceId.getWindowToken(),
                                0);
                    }
                }, 500);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Show the create options menu.
     *
     * @param menu is the current menu.
     * @return true if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true makes the inflated help menu visible.
        return true;
    }

    /**
     * Event that is fired when an item is selected.
     *
     * @param item Menu item that is clicked.
     * @return true if successful
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action. All other items go to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
