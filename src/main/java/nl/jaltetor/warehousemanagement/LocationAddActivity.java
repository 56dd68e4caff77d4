/*
 * Shows a form that creates either one storage location by name or a series of locations built
 * from a prefix, a suffix and a start and end value, with a checkbox switching between the two
 * modes. The add button reads the checkbox and calls postNewLocation or postNewLocationSerie. Each
 * of these builds a parameter map, creates a fresh WmsApi and registers a listener before posting.
 * The listener routes a failed call to handleApiError and a response to
 * processResponseNewLocation, which reports a failed response in a toast and then closes the
 * screen. The wmsApi field is replaced on every post, and the view fields set in onCreate are used
 * by all the click handlers.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The wmsApi field holds only the most recent request object, since each post method assigns a new
 * one.
 */
public class LocationAddActivity extends InventoryManagementBaseActivity  {

    private WmsApi wmsApi;
    private EditText edtName;
    private EditText editPrefix;
    private LinearLayout llPrefix,llSuffix,llStart,llEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged instead of thrown, so the activity still opens; the
        // click handlers depend on the view fields being found here.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_location_add);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            myToolbar.setBackgroundColor(Color.parseColor("#FFC5C5C5"));
            setSupportActionBar(myToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            edtName = (EditText) findViewById(R.id.edtName);

            editPrefix = (EditText) findViewById(R.id.edtPrefix);

            llPrefix = (LinearLayout) findViewById(R.id.llPrefix);
            llSuffix = (LinearLayout) findViewById(R.id.llSuffix);
            llStart = (LinearLayout) findViewById(R.id.llStart);
            llEnd = (LinearLayout) findViewById(R.id.llEnd);

            //Force the keyboard
            edtName.requestFocus();
            // Asking for the soft keyboard right after focusing the name field lets typing start
            // without a tap; SHOW_IMPLICIT leaves the final decision to the input method.
            InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(edtName, InputMethodManager.SHOW_IMPLICIT);


            Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker();

            // Set screen name.
            t.setScreenName("LocationAdd");

           t.enableAdvertisingIdCollection(true);

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            logGuiEvent("");

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Bound as the checkbox click handler. When checked, the name field is disabled because its
     * text is not sent in series mode, and the prefix, suffix, start and end rows appear with
     * focus on the prefix; when unchecked, those rows are removed from the layout and focus
     * returns to the name field.
     */
    public void onCheckboxClicked(View view) {
        try {
            final boolean checked = ((CheckBox) view).isChecked();

            edtName.setEnabled(!checked);

            if (checked) {
                editPrefix.requestFocus();
                InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(editPrefix, InputMethodManager.SHOW_IMPLICIT);
                llPrefix.setVisibility(LinearLayout.VISIBLE);
                llSuffix.setVisibility(LinearLayout.VISIBLE);
                llStart.setVisibility(LinearLayout.VISIBLE);
                llEnd.setVisibility(LinearLayout.VISIBLE);

            }else {

                edtName.requestFocus();
                InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(edtName, InputMethodManager.SHOW_IMPLICIT);
                llPrefix.setVisibility(LinearLayout.GONE);
                llSuffix.setVisibility(LinearLayout.GONE);
                llStart.setVisibility(LinearLayout.GONE);
                llEnd.setVisibility(LinearLayout.GONE);

            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * The mode is taken from the checkbox state at click time, not from which rows are visible.
     */
    public void onBtnAddLocationClick(View view) {
        try {
            CheckBox cbCreateSerie = (CheckBox) findViewById(R.id.cbCreateSerie);
            if (!cbCreateSerie.isChecked()){
                // The name is sent as typed; an empty name is not blocked here.
                postNewLocation(edtName.getText().toString());
            }else{
                EditText editSuffix = (EditText) findViewById(R.id.edtSuffix);
                EditText editStart = (EditText) findViewById(R.id.edtStart);
                EditText editEnd = (EditText) findViewById(R.id.edtEnd);


                // Only start and end are required, so a series with an empty prefix and suffix is
                // allowed. For example, prefix "A", suffix "", start "1" and end "10" pass this
                // check and are sent as those four strings without being parsed as numbers.
                if (editStart.getText().toString().equalsIgnoreCase("") ||  editEnd.getText().toString().equalsIgnoreCase("") ){
                    Toast toast = Toast.makeText(this,R.string.startendempty,Toast.LENGTH_LONG);
                    toast.show();
                }else {
                    postNewLocationSerie(editPrefix.getText().toString(), editSuffix.getText().toString(), editStart.getText().toString(), editEnd.getText().toString());
                }
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }


    /**
     * Along with the name, this sends the device's ANDROID_ID as the device code and the company
     * code held by SettingsProvider.
     */
    public void postNewLocation(String newLocation)
    {
        try{

            Map<String, String> webApiParams = new HashMap<String, String>();
            webApiParams.put("newlocation", newLocation);
            webApiParams.put("devicecode", Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID));
            webApiParams.put("companycode",  SettingsProvider.getInstance(this).getCompanyCode());

            // The listener is attached before post so that the call's outcome reaches it; either
            // an exception or the response text is delivered.
            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String response) {
                    if (exception != null) {
                        handleApiError(exception);
                    }else {
                        processResponseNewLocation(response);
                    }
                }
            });
            wmsApi.post("newlocation",webApiParams);

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Sends only the four series values, without the device or company code that the
     * single-location post adds. Its result goes through the same processResponseNewLocation as a
     * single location.
     */
    public void postNewLocationSerie(String prefix,String suffix,String start,String end)
    {
        try{

            Map<String, String> webApiParams = new HashMap<String, String>();
            webApiParams.put("prefix", prefix);
            webApiParams.put("suffix", suffix);
            webApiParams.put("start", start);
            webApiParams.put("end", end);

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String response) {
                    if (exception != null) {
                        handleApiError(exception);
                    }else {
                        processResponseNewLocation(response);
                    }
                }
            });
            wmsApi.post("newlocationserie",webApiParams);

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * On an unsuccessful response, the raw response text is parsed as JSON so that a server
     * "error" field can be shown. For example, {"error":"exists"} gives a toast reading the
     * oopserror text followed by ": exists"; without that field, only the oopserror text is shown.
     */
    public void processResponseNewLocation(String response) {
        try {

            ResponseEvaluater re = new ResponseEvaluater(this, response);
            if (!re.IsResponseSuccesfull()) {
                JSONObject json = new JSONObject(response);
                if (json.has("error")){
                    CharSequence text = getString(R.string.oopserror) + ": " + json.getString("error") ;
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }else {
                    CharSequence text = getString(R.string.oopserror);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
                // The evaluator's status message goes to the error log, so the failure is recorded
                // even when the toast gives no detail.
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseNewLocation - " + re.getStatusMessage());
            }

            // The screen closes whether or not the call succeeded. If the response is not valid
            // JSON, the exception skips this line and the form stays open.
            finish();

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for the link; if none can be
     * started, the exception is logged.
     */
    public void onHelpClick(MenuItem item)
    {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://wms-help.example/faq/#createstoragelocation"));
            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true makes the inflated help menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item, including the up
            // button, goes to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
