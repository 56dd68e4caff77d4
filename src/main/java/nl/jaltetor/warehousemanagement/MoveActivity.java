/*
 * Lets the user move an amount of a product, identified by a typed or scanned trace id, from one
 * storage location to another through the WMS API. The "useBarcodeLocation" setting chooses
 * between two modes: free-text source and destination names, or two spinners filled from the
 * "getlocations" response. Scans go either to BarcodeScannerActivity or to ZXing's
 * IntentIntegrator, and onActivityResult routes each result into the trace id, source or
 * destination field. onAddClick checks the input and posts "move". processMove reads the reply,
 * and the three upload methods set the add button's icon and the postInProgress flag that blocks
 * double posts. Spinner choices are saved in settings and restored each time the location list is
 * processed.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveActivity extends InventoryManagementBaseActivity {

    private static final String TAG = "InActivity";
    private EditText txtInNumber;
    private AutoCompleteTextView edtTraceId;
    private Spinner sprFromLocations;
    private Spinner sprToLocations;
    private Button btnAdd;
    /**
     * Set to 1, 2 or 3 just before an IntentIntegrator scan starts. onActivityResult reads it to
     * decide whether the result fills the trace id, the source location name or the destination
     * location name. The BarcodeScannerActivity path uses request codes 0, 1 and 2 instead.
     */
    private Integer _barcodeScanRelation;

    /**
     * A new instance is created for every request, so this holds whichever call was started last.
     */
    private WmsApi wmsApi;
    private Tracker mTracker;
    /**
     * True from uploadProgress until uploadSuccesfull or uploadUnSuccesfull runs. While it is
     * true, onAddClick skips posting, so a repeated tap or Enter press does not send a second
     * move.
     */
    private boolean postInProgress = false;
    /**
     * Location id taken from the launching intent. When set, it overrides the saved from-location
     * in processLocations.
     */
    private Integer preferedFromLocationId;

    /**
     * These row containers are visible only in barcode-location mode and hold the free-text
     * location name fields.
     */
    private LinearLayout llSourceLocationId;
    private LinearLayout llDestinationLocationId;
    private EditText edtSourceLocationName;
    private EditText edtDestinationLocationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try block. Any exception, such as a non-numeric locationid
        // extra, is logged and the rest of the method after the throw is skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_move);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF36D0BB"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            subscription10Required();
            edtTraceId = findViewById(R.id.edtTraceId);
            sprFromLocations = findViewById(R.id.sprFromLocations);
            sprToLocations = findViewById(R.id.sprToLocations);
            btnAdd = findViewById(R.id.btnAdd);

            txtInNumber = findViewById(R.id.txtInNumber);
            txtInNumber.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(22, 2)});

            // Default, so that a ZXing result arriving before any scan button was pressed goes to
            // the trace id field.
            _barcodeScanRelation = 1;

            edtSourceLocationName = findViewById(R.id.edtSourceLocationName);
            edtDestinationLocationName = findViewById(R.id.edtDestinationLocationName);
            llSourceLocationId = findViewById(R.id.llSourceLocationId);
            llDestinationLocationId = findViewById(R.id.llDestinationLocationId);

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Move");

            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The setting picks the layout and key handling once here. onAddClick and
            // onActivityResult read it again on each call, so their behaviour follows the current
            // value.
            boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
            if (useBarcodeLocation != true)
                dontUseBarcodeLocation();
            else
                useBarcodeLocation();

            // Prefills the amount from the "defaultInNumber" setting, falling back to 1. For
            // example, a saved 5 shows "5".
            txtInNumber.setText(SettingsProvider.getInstance(MoveActivity.this).getSettingInt("defaultInNumber", 1).toString());

            // Each selection is saved under "selectedFromLocationItem" so processLocations can
            // restore it later. This also fires when processLocations calls setSelection, which
            // saves the restored id again.
            sprFromLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    SettingsProvider.getInstance(MoveActivity.this).setSettingInt("selectedFromLocationItem", ((StorageLocation) sprFromLocations.getSelectedItem()).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            // Saves the destination choice under "selectedToLocationItem" in the same way, for the
            // to-spinner restore in processLocations.
            sprToLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    SettingsProvider.getInstance(MoveActivity.this).setSettingInt("selectedToLocationItem", ((StorageLocation) sprToLocations.getSelectedItem()).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            // Requests the location list before the intent extras are read. processLocations
            // consults preferedFromLocationId when it handles the response.
            getLocations();
            // Preselect location and product when passed in through the intent
            Intent intent = getIntent();
            if (intent != null) {
                // Both extras must be present. For example, locationid "12" with productname "ABC"
                // preselects from-location 12 and puts "ABC" in the trace id. Integer.parseInt
                // throws on a non-number, and the outer catch logs it.
                if (intent.hasExtra("locationid") && intent.hasExtra("productname")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String locationid = extras.getString("locationid", "");
                        String productname = extras.getString("productname", "");
                        preferedFromLocationId = Integer.parseInt(locationid);
                        edtTraceId.setText(productname);
                        // The caller has already filled in the product, so the keyboard stays
                        // hidden and the autocomplete list is closed.
                        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        edtTraceId.dismissDropDown();
                        // logGuiEvent gets the location id string on this path and an empty string
                        // on every other path.
                        logGuiEvent(locationid);
                    } else logGuiEvent("");

                } else logGuiEvent("");

            } else logGuiEvent("");
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Starts a scan for the trace id. If "useDm7BarcodeLib" is set (default true), it opens
     * BarcodeScannerActivity with request code 0. Otherwise it sets relation 1 and lets
     * IntentIntegrator start the scanner. Nothing happens when PermissionManager reports no camera
     * permission.
     */
    public void onScanId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                boolean useDm7BarcodeLib = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useDm7BarcodeLib", true);
                if (useDm7BarcodeLib == true) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    this.startActivityForResult(intent, 0);
                } else {
                    _barcodeScanRelation = 1;
                    new IntentIntegrator(MoveActivity.this).initiateScan();
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Works like onScanId but targets the source location name, using request code 1 or relation
     * 2.
     */
    public void onScanSourceLocationId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                boolean useDm7BarcodeLib = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useDm7BarcodeLib", true);
                if (useDm7BarcodeLib == true) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    this.startActivityForResult(intent, 1);
                } else {
                    _barcodeScanRelation = 2;
                    new IntentIntegrator(MoveActivity.this).initiateScan();
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Works like onScanId but targets the destination location name, using request code 2 or
     * relation 3.
     */
    public void onScanDestinationLocationId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                boolean useDm7BarcodeLib = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useDm7BarcodeLib", true);
                if (useDm7BarcodeLib == true) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    this.startActivityForResult(intent, 2);
                } else {
                    _barcodeScanRelation = 3;
                    new IntentIntegrator(MoveActivity.this).initiateScan();
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 103 is handled. A grant retries the trace id scan through onScanId. A
        // refusal or an empty result array shows the campermissionbarcode message.
        switch (requestCode) {
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onScanId(edtTraceId);
                } else {
                    Toast.makeText(this, getText(R.string.campermissionbarcode), Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }

    /**
     * Routes a scan result into one of the three fields. "useDm7BarcodeLib" is read again here and
     * must still match the value used when the scan started. The two paths read results
     * differently: request codes 0, 1 and 2 with intent extras, or
     * IntentIntegrator.parseActivityResult with _barcodeScanRelation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            boolean useDm7BarcodeLib = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useDm7BarcodeLib", true);
            if (useDm7BarcodeLib == true) {
                if (requestCode == 0) {
                    if (resultCode == RESULT_OK) {
                        // The scanner returns the text and its barcode format as extras. The
                        // format is only used in the analytics event.
                        String contents = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        // Handle successful scan
                        edtTraceId.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction(contents + " - " + format).build());

                        // In barcode-location mode, focus follows the scan order: trace id, then
                        // source, then destination, then back to trace id. The text is selected so
                        // the next scan replaces it.
                        boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                        if (useBarcodeLocation == true) {
                            edtSourceLocationName.selectAll();
                            edtSourceLocationName.requestFocus();
                        }

                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }

                if (requestCode == 1) {
                    if (resultCode == RESULT_OK) {
                        String contents = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        // Handle successful scan
                        edtSourceLocationName.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Source Location Id").setAction(contents + " - " + format).build());

                        boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                        if (useBarcodeLocation == true) {
                            edtDestinationLocationName.selectAll();
                            edtDestinationLocationName.requestFocus();
                        }

                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }
                }

                if (requestCode == 2) {
                    if (resultCode == RESULT_OK) {
                        String contents = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        // Handle successful scan
                        edtDestinationLocationName.setText(contents);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Source Location Id").setAction(contents + " - " + format).build());

                        boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                        if (useBarcodeLocation == true) {
                            edtTraceId.selectAll();
                            edtTraceId.requestFocus();
                        }

                        Log.d(TAG, "contents scan: " + contents);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");
                        showUnreadableBarcode();
                    }

                }
            } else {
                // parseActivityResult returns null when the result does not belong to
                // IntentIntegrator's request. That case, and a result without contents or format,
                // both end in showUnreadableBarcode.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    // handle scan result
                    String contents = scanResult.getContents();
                    String format = scanResult.getFormatName();

                    if (format != null && contents != null) {
                        if (_barcodeScanRelation == 1) {
                            edtTraceId.setText(contents);
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Id").setAction(contents + " - " + format).build());

                            boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                            if (useBarcodeLocation == true) {
                                edtSourceLocationName.selectAll();
                                edtSourceLocationName.requestFocus();
                            }
                        } else if (_barcodeScanRelation == 2) {
                            edtSourceLocationName.setText(contents);
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Source Location Id").setAction(contents + " - " + format).build());

                            boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                            if (useBarcodeLocation == true) {
                                edtDestinationLocationName.selectAll();
                                edtDestinationLocationName.requestFocus();
                            }
                        } else if (_barcodeScanRelation == 3) {
                            edtDestinationLocationName.setText(contents);
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan Source Location Id").setAction(contents + " - " + format).build());

                            boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);
                            if (useBarcodeLocation == true) {
                                edtTraceId.selectAll();
                                edtTraceId.requestFocus();
                            }
                        }

                    } else {
                        showUnreadableBarcode();
                    }
                } else {
                    showUnreadableBarcode();
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Sends a "Scan"/"No code" analytics event and shows the novalidbarcode toast through the
     * application context.
     */
    public void showUnreadableBarcode() {
        try {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("No code").build());
            Toast.makeText(getApplicationContext(), getString(R.string.novalidbarcode), Toast.LENGTH_LONG).show();
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Posts "getlocations" with no parameters. The callback passes a failure to handleApiError and
     * a reply to processLocations.
     */
    public void getLocations() {
        try {
            Map<String, String> params = new HashMap<String, String>();

            wmsApi = new WmsApi(MoveActivity.this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String result) {
                    if (exception != null) handleApiError(exception);
                    else processLocations(result);
                }
            });

            wmsApi.post("getlocations", params);
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Builds StorageLocation objects from the reply's "locations" array, puts them on both
     * spinners and restores the selections. A null result is logged, and processing still
     * continues with it.
     */
    public void processLocations(String result) {
        try {
            if(result==null)
                ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processLocations result is null");

            Log.d(TAG, result + "");
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            if (responseEvaluater.IsResponseSuccesfull()) {
                JSONObject jobject = new JSONObject(responseEvaluater.GetResponse());
                if (jobject.has("locations")) {
                    JSONArray storageLocationsJson = jobject.getJSONArray("locations");
                    int arrLength = storageLocationsJson.length();
                    // An empty array leaves both spinners as they were.
                    if ( arrLength!= 0) {
                        StorageLocation[] storageLocations = new StorageLocation[storageLocationsJson.length()];
                        for (int i = 0; i < storageLocationsJson.length(); i++) {
                            JSONObject arrayObj = storageLocationsJson.getJSONObject(i);

                            StorageLocation location = new StorageLocation(arrayObj);
                            storageLocations[i] = location;
                        }

                        // Both spinners share one adapter, so they list the same locations in the
                        // same order.
                        StorageLocationSpinAdapter adapter = new StorageLocationSpinAdapter(this, android.R.layout.simple_spinner_item, storageLocations);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sprFromLocations.setAdapter(adapter);
                        sprToLocations.setAdapter(adapter);

                        // With no default given, this may be null when nothing was saved. In that
                        // case the from-spinner keeps its default position unless an intent
                        // location is present.
                        Integer selectedItem = SettingsProvider.getInstance(MoveActivity.this).getSettingInt("selectedFromLocationItem");
                        if (preferedFromLocationId != null)
                            selectedItem = preferedFromLocationId;

                        if (selectedItem != null) {
                            // A linear search by id that falls back to position 0 when the saved
                            // id is not in the list. For example, a saved id 7 with ids [3, 7, 9]
                            // selects position 1, while a saved id 8 selects position 0.
                            int locationIdx = 0;
                            for (int i = 0; i < sprFromLocations.getCount(); i++) {
                                StorageLocation storageLocation = (StorageLocation) sprFromLocations.getItemAtPosition(i);
                                if (storageLocation.getId() == selectedItem.intValue()) {
                                    locationIdx = i;
                                    break;
                                }
                            }
                            sprFromLocations.setSelection(locationIdx);
                        }

                        // The to-spinner uses only its saved value. The intent location applies to
                        // the from-spinner alone.
                        selectedItem = SettingsProvider.getInstance(MoveActivity.this).getSettingInt("selectedToLocationItem");
                        if (selectedItem != null) {
                            int locationIdx = 0;
                            for (int i = 0; i < sprToLocations.getCount(); i++) {
                                StorageLocation storageLocation = (StorageLocation) sprToLocations.getItemAtPosition(i);
                                if (storageLocation.getId() == selectedItem.intValue()) {
                                    locationIdx = i;
                                    break;
                                }
                            }
                            sprToLocations.setSelection(locationIdx);
                        }
                    }
                } else {
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processLocations no locations - " + responseEvaluater.getStatusMessage());
                }

            } else
                ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processLocations - " + responseEvaluater.getStatusMessage());
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Checks the input and posts one move. The same-location check runs first. In barcode-location
     * mode it compares the two typed names ignoring case, so "a1" and "A1" are rejected, as are
     * two empty fields. In spinner mode it compares the ids of the two selections.
     */
    public void onAddClick(View view) {
        try {
            boolean useBarcodeLocation = SettingsProvider.getInstance(MoveActivity.this).getSettingBool("useBarcodeLocation", false);

            if (useBarcodeLocation) {
                if (edtSourceLocationName.getText().toString().equalsIgnoreCase(edtDestinationLocationName.getText().toString())) {
                    Toast.makeText(MoveActivity.this, getString(R.string.sourceanddestionationthesame), Toast.LENGTH_LONG).show();
                    uploadUnSuccesfull();
                    return;
                }
            } else {
                if (sprFromLocations.getSelectedItem() != null && sprToLocations.getSelectedItem() != null) {
                    if (((StorageLocation) sprFromLocations.getSelectedItem()).getId().toString().equalsIgnoreCase(((StorageLocation) sprToLocations.getSelectedItem()).getId().toString())) {
                        Toast.makeText(MoveActivity.this, getString(R.string.sourceanddestionationthesame), Toast.LENGTH_LONG).show();
                        uploadUnSuccesfull();
                        return;
                    }
                }
            }

            // A tap during a move already in flight is ignored. uploadProgress sets the flag and
            // progress icon before the remaining checks. Each failure path below clears them again
            // through uploadUnSuccesfull.
            if (!postInProgress) {
                uploadProgress();

                if (!edtTraceId.getText().toString().equals("")) {
                    // Both spinners need a selection even in barcode-location mode, where their
                    // ids are not sent. So a move is refused with sprLocationserror until the
                    // location list has loaded.
                    if (sprFromLocations.getSelectedItem() != null && sprToLocations.getSelectedItem() != null) {
                        Map<String, String> params = new HashMap<String, String>();
                        // productid is the trace id text and amount is the raw amount text, so
                        // "2.50" is sent as "2.50".
                        params.put("productid", edtTraceId.getText().toString());
                        params.put("amount", txtInNumber.getText().toString());

                        // Barcode-location mode sends names as fromlocationname and
                        // tolocationname. Spinner mode sends ids as fromlocationid and
                        // tolocationid. Only one of the two pairs goes into a request.
                        if (useBarcodeLocation) {
                            params.put("fromlocationname", edtSourceLocationName.getText().toString());
                            params.put("tolocationname", edtDestinationLocationName.getText().toString());
                        } else {
                            if (sprFromLocations == null) {
                                uploadUnSuccesfull();
                                Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                                return;
                            }
                            params.put("fromlocationid", ((StorageLocation) sprFromLocations.getSelectedItem()).getId().toString());

                            if (sprToLocations == null) {
                                uploadUnSuccesfull();
                                Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                                return;
                            }
                            params.put("tolocationid", ((StorageLocation) sprToLocations.getSelectedItem()).getId().toString());
                        }

                        // The move reply goes to processMove, while an exception from the call
                        // goes to handleApiError.
                        wmsApi = new WmsApi(MoveActivity.this);
                        wmsApi.setOnActionComplededListener(new IActionCompleted() {
                            @Override
                            public void onActionCompleted(Exception exception, String result) {
                                if (exception != null) handleApiError(exception);
                                else processMove(result);
                            }
                        });

                        wmsApi.post("move", params);
                    } else {
                        uploadUnSuccesfull();
                        Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                    }
                } else {
                    uploadUnSuccesfull();
                    Toast.makeText(this, getString(R.string.emptyid), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * A successful reply with no error or warning message counts as success. An unsuccessful reply
     * with no such message shows oopserror, plus the reply's "error" field when present. Any reply
     * carrying an error or warning message is shown by ResponseEvaluater. A user message, if any,
     * is displayed afterwards in every case.
     */
    public void processMove(String result) {
        try {
            if(result==null)
                ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents result is null");

            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            if (responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadSuccesfull();
                Toast.makeText(this, getString(R.string.moved), Toast.LENGTH_SHORT).show();
            } else if (!responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadUnSuccesfull();
                // The raw result is parsed again here. A result that is not a JSON object throws,
                // and the catch logs it after the exclamation icon has already been set.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("error"))
                    Toast.makeText(this, getString(R.string.oopserror) + ": " + jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.oopserror), Toast.LENGTH_LONG).show();

                ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processMove Oops error - " + responseEvaluater.getStatusMessage());
            } else {
                uploadUnSuccesfull();
                responseEvaluater.DisplayMessage();
            }

            if(responseEvaluater.HasUserMessage())
                responseEvaluater.DisplayUserMessage();

        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Ends a post with success. It clears postInProgress, puts the check icon on the add button
     * and empties the trace id, so the next product can be entered right away.
     */
    public void uploadSuccesfull() {
        try {
            postInProgress = false;
            // Converts 20 dp to pixels for this screen, truncated by intValue: density 1.5 gives
            // 30 px and density 2 gives 40 px. setBounds is needed because setCompoundDrawables
            // draws with the drawable's own bounds.
            Float drawableSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MoveActivity.this.getResources().getDisplayMetrics());

            Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.check48);
            myIcon.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
            btnAdd.setCompoundDrawables(null, null, myIcon, null);

            edtTraceId.setText("");
            edtTraceId.requestFocus();
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Ends a post with failure. It clears the flag and shows the exclamation icon but keeps all
     * fields, so the user can correct the input and retry.
     */
    public void uploadUnSuccesfull() {
        try {
            postInProgress = false;
            Float drawableSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MoveActivity.this.getResources().getDisplayMetrics());

            Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.exclamation);
            myIcon.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
            btnAdd.setCompoundDrawables(null, null, myIcon, null);
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Marks a post as started. The progress icon stays until uploadSuccesfull or
     * uploadUnSuccesfull replaces it.
     */
    public void uploadProgress() {

        try {
            postInProgress = true;
            Float drawableSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MoveActivity.this.getResources().getDisplayMetrics());

            Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.progress);
            myIcon.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
            btnAdd.setCompoundDrawables(null, null, myIcon, null);
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * An empty field becomes "1". Values above 1 drop by one and other values stay: "3" gives "2",
     * "1.5" gives "0.5", and "1" or "0.5" are unchanged. BigDecimal keeps the scale, so "2.50"
     * gives "1.50". Text that is not a number throws and is only logged.
     */
    public void onSubtractAmountClick(View view) {
        try {
            if (txtInNumber.getText().toString().equalsIgnoreCase(""))
                txtInNumber.setText("1");
            else {
                BigDecimal decamount = new BigDecimal(txtInNumber.getText().toString());
                Integer comparisonResult = decamount.compareTo(BigDecimal.ONE);
                if (comparisonResult > 0) {
                    decamount = decamount.subtract(BigDecimal.ONE);
                }
                txtInNumber.setText(decamount.toString());
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * An empty field becomes "1". Values below Long.MAX_VALUE gain one, so "4" gives "5" and
     * "0.25" gives "1.25". Values at or above Long.MAX_VALUE are left unchanged.
     */
    public void onAddAmountClick(View view) {
        try {
            if (txtInNumber.getText().toString().equalsIgnoreCase(""))
                txtInNumber.setText("1");
            else {
                BigDecimal decamount = new BigDecimal(txtInNumber.getText().toString());
                Integer comparisonResult = decamount.compareTo(new BigDecimal(Long.MAX_VALUE));
                if (comparisonResult < 0) {
                    decamount = decamount.add(BigDecimal.ONE);
                }
                txtInNumber.setText(decamount.toString());
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    /**
     * Barcode-location mode shows the name fields, hides the spinners and opens the keyboard on
     * the trace id. Enter presses are chained: trace id to amount, source to destination, and
     * destination to submit.
     */
    public void useBarcodeLocation() {
        llSourceLocationId.setVisibility(View.VISIBLE);
        llDestinationLocationId.setVisibility(View.VISIBLE);
        sprFromLocations.setVisibility(View.GONE);
        sprToLocations.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtTraceId, 0);

        edtTraceId.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    edtTraceId.clearFocus();
                    txtInNumber.requestFocus();
                    return true;
                }
                return false;
            }
        });

        edtSourceLocationName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    edtSourceLocationName.clearFocus();
                    edtDestinationLocationName.requestFocus();

                    return true;
                }
                return false;
            }
        });

        edtDestinationLocationName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter on the destination field submits. onAddClick has already copied the
                    // field texts into the request parameters, so clearing them straight after
                    // does not change what is sent. The fields are cleared even when onAddClick
                    // refused the move.
                    Log.d(TAG, "Destination location id scanned: " + edtDestinationLocationName.getText());
                    onAddClick(edtDestinationLocationName);

                    edtTraceId.setText("");
                    edtSourceLocationName.setText("");
                    edtDestinationLocationName.setText("");
                    edtTraceId.selectAll();
                    edtTraceId.requestFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Spinner mode hides the name fields, shows the spinners and installs the same
     * selection-saving listeners as onCreate. It then requests the locations and attaches product
     * autocomplete to the trace id.
     */
    public void dontUseBarcodeLocation() {
        llSourceLocationId.setVisibility(View.GONE);
        llDestinationLocationId.setVisibility(View.GONE);
        sprFromLocations.setVisibility(View.VISIBLE);
        sprToLocations.setVisibility(View.VISIBLE);

        sprFromLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SettingsProvider.getInstance(MoveActivity.this).setSettingInt("selectedFromLocationItem", ((StorageLocation) sprFromLocations.getSelectedItem()).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        sprToLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SettingsProvider.getInstance(MoveActivity.this).setSettingInt("selectedToLocationItem", ((StorageLocation) sprToLocations.getSelectedItem()).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // On this path getLocations runs a second time after the onCreate call. Each reply refills
        // both spinners and reapplies the saved selections.
        getLocations();

        // The autocomplete adapter receives the trace id text present when it is created.
        edtTraceId.setAdapter(new AutocompleteAdapter(MoveActivity.this, edtTraceId.getText().toString()));

        edtTraceId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion closes the keyboard, leaving the chosen product and the add
                // button in view.
                InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
            }
        });

        edtTraceId.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // The adapter is removed and the dropdown closed so no suggestion list shows
                    // while the move is submitted. The text is selected so the next scan
                    // overwrites it. A fresh adapter with the current text is attached afterwards.
                    edtTraceId.setAdapter(null);
                    edtTraceId.dismissDropDown();

                    edtTraceId.selectAll();
                    onAddClick(edtTraceId);

                    edtTraceId.setAdapter(new AutocompleteAdapter(MoveActivity.this, edtTraceId.getText().toString()));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the help page in a browser with ACTION_VIEW. If no app can handle it, the exception is
     * logged.
     */
    public void onHelpClick(MenuItem mi) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stockhelp.example/faq/#move"));
            startActivity(browserIntent);
        } catch (Exception exception) {
            ErrorLogger.getInstance().LogException(this, exception);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true makes the inflated help menu appear in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement

        int id = item.getItemId();
        // action_settings is consumed with no action. Every other item, including the up arrow,
        // goes to the base class.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
