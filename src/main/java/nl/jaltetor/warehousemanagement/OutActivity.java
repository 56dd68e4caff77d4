/*
 * Takes stock out of inventory: a product id and an amount are posted to the "out" action of
 * WmsApi. The id can be typed, picked from autocomplete suggestions, scanned, or passed in the
 * "productname" extra. The postInProgress flag and the icon on the out button track each post:
 * uploadProgress sets both before validation, and uploadSuccesfull, uploadUnSuccesfull or the
 * split path reset them. A response with status "progress" and no warning hands the raw response,
 * the amount and the product to OutSplitActivity, where the amount is divided over locations. Two
 * handlers step the amount up or down by one.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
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

public class OutActivity extends InventoryManagementBaseActivity {
    private static final String TAG = "OutActivity";

    /**
     * Replaced by a new instance on each post; the listener set on it routes the reply to
     * handleApiError or processAdd.
     */
    private WmsApi wmsApi;
    private AutoCompleteTextView edtTraceId;
    private EditText txtOutNumber;
    private Button btnOut;
    /**
     * Blocks a second post while one is running; onOutClick ignores calls while it is true.
     */
    private boolean postInProgress = false;
    /**
     * Set in onCreate and used by the scan handlers and showUnreadableBarcode to send analytics
     * events.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_out);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FFFF6600"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // enable the back button
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            edtTraceId = (AutoCompleteTextView) findViewById(R.id.edtTraceId);
            btnOut = (Button) findViewById(R.id.btnOut);

            // The amount field only accepts input that passes DecimalDigitsInputFilter.
            txtOutNumber = (EditText) findViewById(R.id.txtInNumber);
            txtOutNumber.setFilters(new InputFilter[]{ new DecimalDigitsInputFilter(22,2)});

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Out");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Suggestions come from AutocompleteAdapter; picking one hides the soft keyboard.
            edtTraceId.setAdapter(new AutocompleteAdapter(this, edtTraceId.getText().toString()));
            edtTraceId.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(edtTraceId.getWindowToken(), 0);
                }
            });
            edtTraceId.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter posts, so one press sends one post; the up event
                    // and other keys return false and keep their default handling. Enter first
                    // closes the suggestion list and selects the id text, so a following scan or
                    // typing replaces it.
                    if (event.getAction() == event.ACTION_DOWN)
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                edtTraceId.dismissDropDown();
                                edtTraceId.selectAll();

                                onOutClick(edtTraceId);
                                return true;
                            default:
                                break;
                        }
                    return false;
                }

            });
            SettingsProvider provider = SettingsProvider.getInstance(this);
            Integer settingDefaultInt = provider.getSettingInt("defaultInNumber", 1); // default to 1
            txtOutNumber.setText(settingDefaultInt.toString());
            Intent intent = getIntent();
            // With a "productname" extra the id is filled in and the keyboard kept hidden. Every
            // branch logs the screen opening exactly once, with the product name or an empty
            // value.
            if (intent != null) {
                if (intent.hasExtra("productname")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        edtTraceId.setText(extras.getString("productname", ""));
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        edtTraceId.dismissDropDown();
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
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Starts a scan only when PermissionManager.hasCameraPermission reports true. The
     * useDm7BarcodeLib setting picks BarcodeScannerActivity with request code 0 or the ZXing
     * IntentIntegrator, and onActivityResult reads the same setting to parse the reply.
     */
    public void onScanId(View view) {
        try {
            if (PermissionManager.hasCameraPermission(this)) {
                SettingsProvider provider = SettingsProvider.getInstance(this);
                Boolean useLibrary = provider.getSettingBool("useDm7BarcodeLib", true); // default to true
                if (useLibrary) {
                    Intent intent = new Intent(this, BarcodeScannerActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    new IntentIntegrator(this).initiateScan();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only request code 103 is handled: a grant retries onScanId with the id field, and a
        // denial or cancelled request shows the camera message.
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, retry the scan
                    onScanId(edtTraceId);

                } else {

                    // permission denied, tell the user the camera is needed
                    Toast.makeText(this, getText(R.string.campermissionbarcode), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Puts a scanned code into the id field and sends a "Scan Id Out" event with the code and its
     * format. The branch follows the current useDm7BarcodeLib setting, so it has to match the
     * library that started the scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            SettingsProvider provider = SettingsProvider.getInstance(this);
            Boolean dm7library = provider.getSettingBool("useDm7BarcodeLib", true); // default to true
            String contents = "";
            String scanFormat = "";
            if (dm7library) {
                // Request code 0 matches the startActivityForResult call in onScanId. Other codes,
                // and result codes other than OK or CANCELED, are ignored on this path.
                if (requestCode == 0) {
                    if (resultCode == RESULT_OK) {
                        contents = intent.getStringExtra("SCAN_RESULT");
                        scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
                        edtTraceId.setText(contents);
                        edtTraceId.setText(contents);

                        // Send Scan Event
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scan Id Out")
                                .setAction(contents + " - " + scanFormat)
                                .build());

                        Log.d(TAG, "contents scan: " + contents);

                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "RESULT_CANCELED");

                        showUnreadableBarcode();
                    }
                }
            } else {
                // parseActivityResult returns null when the reply is not from an IntentIntegrator
                // scan. A null result, or a result without contents or format, counts as
                // unreadable.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    contents = result.getContents();
                    scanFormat = result.getFormatName();
                    if (scanFormat != null && contents != null) {
                        edtTraceId.setText(contents);

                        // Send Scan Event
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scan Id Out")
                                .setAction(contents + " - " + scanFormat)
                                .build());
                    } else {
                        showUnreadableBarcode();
                    }
                } else {
                    showUnreadableBarcode();
                }
            }
        } catch (Exception Exc) {
            ErrorLogger.getInstance().LogException(this, Exc);
        }
    }

    /**
     * Reports a cancelled or empty scan with a "No code out" event and a long toast.
     */
    public void showUnreadableBarcode() {
        try {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Scan")
                    .setAction("No code out")
                    .build());
            Toast.makeText(getApplicationContext(),
                    getString(R.string.novalidbarcode), Toast.LENGTH_LONG).show();
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * uploadProgress runs first, so the lock is taken before validation, and each failing branch
     * calls uploadUnSuccesfull to release it. Both values are posted as text, e.g. productid "ABC"
     * and amount "2.5". An exception in the reply goes to handleApiError with the failure icon;
     * otherwise the response string goes to processAdd.
     */
    public void onOutClick(View view) {
        try {
            if (!postInProgress) {
                // set progress image
                uploadProgress();

                // The empty id is checked before the empty amount, so with both empty only the
                // empty-id message shows.
                if (edtTraceId.getText().toString().equals("")) {
                    uploadUnSuccesfull();
                    Toast.makeText(this, getString(R.string.emptyid), Toast.LENGTH_LONG).show();
                } else if (txtOutNumber.getText().toString().equals("")) {
                    uploadUnSuccesfull();
                    Toast.makeText(this, getString(R.string.emptyamount), Toast.LENGTH_LONG).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("productid", edtTraceId.getText().toString());
                    params.put("amount", txtOutNumber.getText().toString());
                    wmsApi = new WmsApi(this);
                    wmsApi.setOnActionComplededListener(new IActionCompleted() {
                        @Override
                        public void onActionCompleted(Exception exception, String result) {
                            if (exception != null) {
                                handleApiError(exception);
                                uploadUnSuccesfull();
                            } else {
                                processAdd(result);
                            }
                        }
                    });
                    wmsApi.post("out", params);
                }
            }
        } catch (Exception exc) {
            // A failure while building or sending the post releases the lock, so the button works
            // again.
            ErrorLogger.getInstance().LogException(this, exc);
            uploadUnSuccesfull();
        }
    }

    /**
     * Decides the outcome from a ResponseEvaluater. Full success shows the check icon and clears
     * the id. Status "progress" (any case) with a warning also counts as success and shows the
     * warning; "progress" without a warning opens OutSplitActivity. Anything else shows the
     * failure icon and the evaluater's message. Every path that reaches the end then shows a user
     * message if there is one.
     */
    public void processAdd(String result) {
        try {
            // A null result is only logged; processing continues, and ResponseEvaluater receives
            // the null.
            if (result == null) {
                ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processAdd result is null");
            }

            Log.d(TAG, "" + result);
            ResponseEvaluater evaluater = new ResponseEvaluater(this, result);

            if (evaluater.IsResponseSuccesfull()
                    && !evaluater.HasErrorOrWarningMessage()) {
                uploadSuccesfull();
                Toast.makeText(this, getString(R.string.removedfrominventory), Toast.LENGTH_SHORT).show();
            } else {
                // check for multiple locations and eventually open split window
                // split only on progress message
                if (evaluater.getStatus().equalsIgnoreCase("progress")) {
                    // split
                    if (evaluater.HasWarningMessage()) {
                        uploadSuccesfull();
                        evaluater.DisplayWarningMessage();
                    } else {
                        Intent intent = new Intent(this, OutSplitActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", result);
                        // The amount passes through BigDecimal, so "007" is sent as "7". Text that
                        // BigDecimal cannot parse throws and ends in the catch with the failure
                        // icon.
                        bundle.putString("amount", new BigDecimal(txtOutNumber.getText().toString()).toString());
                        bundle.putString("product", edtTraceId.getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // This clears the progress icon and the post lock, because neither
                        // uploadSuccesfull nor uploadUnSuccesfull runs on this path.
                        postInProgress = false;
                        btnOut.setCompoundDrawables(null, null, null, null);
                    }
                } else {
                    uploadUnSuccesfull();
                    evaluater.DisplayMessage();
                }
            }
            if (evaluater.HasUserMessage()) {
                evaluater.DisplayUserMessage();
            }
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
            uploadUnSuccesfull();
        }

    }

    /**
     * Releases the lock, shows the check icon, and clears and refocuses the id for the next
     * product. The amount is kept.
     */
    public void uploadSuccesfull() {
        try {
            postInProgress = false;
            // 20 dp converted to pixels, e.g. 40 px at display density 2.0. setBounds is needed
            // because setCompoundDrawables uses the drawable's own bounds; the icon goes in the
            // right-hand slot.
            Float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.check48);
            img.setBounds(0, 0, size.intValue(), size.intValue());
            btnOut.setCompoundDrawables(null, null, img, null);
            edtTraceId.setText("");
            edtTraceId.requestFocus();
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Works like uploadSuccesfull but uses the exclamation icon and keeps the id, so the user can
     * correct it and retry.
     */
    public void uploadUnSuccesfull() {
        try {
            postInProgress = false;
            Float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.exclamation);
            img.setBounds(0, 0, size.intValue(), size.intValue());
            btnOut.setCompoundDrawables(null, null, img, null);
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Takes the post lock and shows the progress icon. Every caller path has to end in
     * uploadSuccesfull, uploadUnSuccesfull or the split path's reset, or later clicks on out are
     * ignored.
     */
    public void uploadProgress() {
        try {
            postInProgress = true;
            Float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.progress);
            img.setBounds(0, 0, size.intValue(), size.intValue());
            btnOut.setCompoundDrawables(null, null, img, null);
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * An empty field becomes "1". Values above 1 drop by one, e.g. "2.5" to "1.5" and "1.5" to
     * "0.5", while values of 1 or less, such as "0.5", stay as they are. Text that BigDecimal
     * cannot parse is logged and the field is left unchanged.
     */
    public void onSubtractAmountClick(View view) {
        try {
            if (txtOutNumber.getText().toString().equalsIgnoreCase("")) {
                txtOutNumber.setText("1");
            } else {
                BigDecimal amount = new BigDecimal(txtOutNumber.getText().toString());
                BigDecimal newAmount;
                if (amount.compareTo(BigDecimal.ONE) > 0) {
                    newAmount = amount.subtract(BigDecimal.ONE);
                } else {
                    newAmount = amount;
                }
                txtOutNumber.setText(newAmount.toString());
            }
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * An empty field becomes "0". Otherwise the amount rises by one, e.g. "2.5" to "3.5", until it
     * reaches 9223372036854775807 (Long.MAX_VALUE), where it stays.
     */
    public void onAddAmountClick(View view) {
        try {
            if (txtOutNumber.getText().toString().equalsIgnoreCase("")) {
                txtOutNumber.setText("0");
            } else {
                BigDecimal amount = new BigDecimal(txtOutNumber.getText().toString());
                BigDecimal newAmount;
                if (amount.compareTo(new BigDecimal("9223372036854775807")) < 0) {
                    newAmount = amount.add(BigDecimal.ONE);
                } else {
                    newAmount = amount;
                }
                txtOutNumber.setText(newAmount.toString());
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Opens the outbound help page with ACTION_VIEW. If no app can handle it, startActivity throws
     * and the exception is logged.
     */
    public void onHelpClick(MenuItem item) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stockapp.example/faq/#outbound"));
            startActivity(browserIntent);
        }
        catch (Exception exc)
        {
            ErrorLogger.getInstance().LogException(this,exc);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
