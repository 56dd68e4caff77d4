/*
 * Shows and edits the device settings of the warehouse app and sends some of them to the server.
 * onCreate fills the views from SettingsProvider, then attaches listeners that write each change
 * straight back to the preferences; the product-creation switch also posts its new value through
 * WmsApi. A subscription check, answered asynchronously, can lock the barcode-location switch off.
 * The buttons post company change, device invitation and factory reset requests, each through a
 * new WmsApi whose completion listener passes any error to handleApiError, and onDestroy posts the
 * user and company names.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingsActivity extends InventoryManagementBaseActivity {

    /**
     * Holds the most recently created request object; every request below builds a fresh WmsApi
     * and overwrites this field, so it is not kept across calls.
     */
    private WmsApi wmsApi;
    private TextView txtChangeCompany;
    private TextView txtCompanyName;
    private TextView txtUsername;
    private TextView lblCompanyId;
    private TextView lblDefaultInboundNumber;
    private TextView txtDefaultInNumber;
    private Switch swUseInNumber;
    private Switch swUseBarcodeLocation;
    private Switch swDisableProductCreation;
    private Switch swUseAlternativeBarcodeLib;

    private SubscriptionProvider subscriptionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try, so an exception is logged and the screen stays open
        // with only the views reached so far wired up; fields assigned later stay null.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_settings);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            txtUsername = (TextView) findViewById(R.id.txtUsername);
            txtCompanyName = (TextView) findViewById(R.id.txtCompanyName);
            txtDefaultInNumber = (TextView) findViewById(R.id.txtInNumber);
            lblDefaultInboundNumber = (TextView) findViewById(R.id.lblDefaultInboundNumber);
            swUseInNumber = (Switch) findViewById(R.id.swUseInNumber);
            swUseBarcodeLocation = (Switch) findViewById(R.id.swUseBarcodeLocation);
            swDisableProductCreation = (Switch) findViewById(R.id.swDisableProductCreation);
            swUseAlternativeBarcodeLib = (Switch) findViewById(R.id.swUseAlternativeBarcodeLib);


            // A screen view is sent on every creation, including recreation after rotation.
            Tracker mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
            mTracker.setScreenName("Settings");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            subscriptionProvider = SubscriptionProvider.getInstance(this);
            subscriptionProvider.setSubscriptionListener(new SubscriptionProvider.SubscriptionProviderListener() {
                @Override
                public void onDataloaded(List subscriptionInfoList) {
                    // Unless one of the two listed subscription ids is held, the preference is
                    // written false as well as the switch, so the load of the switch further down
                    // agrees however early or late this answer arrives; setClickable(false) keeps
                    // the user from turning it back on.
                    if (!subscriptionProvider.hasSubscription(new ArrayList<>(Arrays.asList("wms_2016_20", "wms_2016_20_y")))) {
                        SettingsProvider.getInstance(SettingsActivity.this).setSettingBool("useBarcodeLocation", false);
                        swUseBarcodeLocation.setChecked(false);
                        swUseBarcodeLocation.setClickable(false);
                    }
                }
            });
            // The start screen has connected the provider; its answer runs the listener above.
            subscriptionProvider.refreshSubscriptions();

            // A missing value defaults to 1, the same value the in-number switch resets it to when
            // turned off.
            Integer defaultIn = SettingsProvider.getInstance(SettingsActivity.this).getSettingInt("defaultInNumber", 1);
            txtDefaultInNumber.setText(defaultIn.toString());
            swUseInNumber.setChecked(SettingsProvider.getInstance(SettingsActivity.this).getSettingBool("useInNumber", true));
            // With numbering off, the label and the field are hidden from the start, as the switch
            // listener below does on a later change.
            if (!SettingsProvider.getInstance(SettingsActivity.this).getSettingBool("useInNumber", true)) {
                lblDefaultInboundNumber.setVisibility(View.GONE);
                txtDefaultInNumber.setVisibility(View.GONE);
            }
            // The switches get their stored state before any change listener is attached, so
            // loading does not write the preferences back or post disableProductCreation to the
            // server each time the screen opens.
            swUseBarcodeLocation.setChecked(SettingsProvider.getInstance(SettingsActivity.this).getSettingBool("useBarcodeLocation", false));
            swDisableProductCreation.setChecked(SettingsProvider.getInstance(SettingsActivity.this).getSettingBool("disableProductCreation", false));
            // The switch shows the inverse of useDm7BarcodeLib: a missing key gives true, so the
            // switch starts unchecked.
            swUseAlternativeBarcodeLib.setChecked(!SettingsProvider.getInstance(SettingsActivity.this).getSettingBool("useDm7BarcodeLib", true));

            txtDefaultInNumber.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        // An empty or non-numeric field, or a number beyond the int range, throws
                        // here; the exception is printed and the stored value stays as it was, so
                        // clearing the field leaves the last valid number saved.
                        Integer number = Integer.parseInt(s.toString());
                        SettingsProvider.getInstance(SettingsActivity.this).setSettingInt("defaultInNumber", number);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            swUseInNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsProvider.getInstance(SettingsActivity.this).setSettingBool("useInNumber", isChecked);
                    if (!isChecked) {
                        // Turning numbering off also resets the stored number to 1, but the text
                        // field keeps showing its old value until the screen is reopened.
                        SettingsProvider.getInstance(SettingsActivity.this).setSettingInt("defaultInNumber", 1);
                        lblDefaultInboundNumber.setVisibility(View.GONE);
                        txtDefaultInNumber.setVisibility(View.GONE);

                    } else {
                        lblDefaultInboundNumber.setVisibility(View.VISIBLE);
                        txtDefaultInNumber.setVisibility(View.VISIBLE);

                    }
                }
            });

            swUseBarcodeLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsProvider.getInstance(SettingsActivity.this).setSettingBool("useBarcodeLocation", isChecked);
                }
            });

            swDisableProductCreation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The local preference is written first and the server post follows; a failed
                    // post goes to handleApiError without undoing the local value or the switch.
                    SettingsProvider.getInstance(SettingsActivity.this).setSettingBool("disableProductCreation", isChecked);
                    Map<String, String> params = new HashMap<String, String>();

                    if (isChecked)
                        params.put("disableProductCreation", "true");
                    else
                        params.put("disableProductCreation", "false");

                    wmsApi = new WmsApi(SettingsActivity.this);
                    wmsApi.setOnActionComplededListener(new IActionCompleted() {
                        @Override
                        public void onActionCompleted(Exception ex, String result) {
                            if (ex != null) {
                                handleApiError(ex);
                                return;
                            }
                        }
                    });
                    wmsApi.post("disableProductCreation", params);

                }
            });
            //UseDm7BarcodeLib
            swUseAlternativeBarcodeLib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored inverted: checking the alternative library stores useDm7BarcodeLib as
                    // false, and unchecking stores true.
                    SettingsProvider.getInstance(SettingsActivity.this).setSettingBool("useDm7BarcodeLib", !isChecked);
                }
            });

            TextView lblDeviceId = (TextView) findViewById(R.id.lblDeviceId);
            lblCompanyId = (TextView) findViewById(R.id.lblCompanyId);
            txtChangeCompany = (TextView) findViewById(R.id.txtChangeCompany);
            // The device's Android ID is shown here; btnFactoryResetClick compares the same ID
            // against the company code.
            lblDeviceId.setText(getString(R.string.deviceid) + ": " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            // getCompanyCode creates and saves a company code from the Android ID when none is
            // stored, so opening this screen is enough to set one.
            String deviceText = getString(R.string.companyid) + ": " + SettingsProvider.getInstance(this).getCompanyCode();
            lblCompanyId.setText(deviceText);

            // The text is set before the watcher is attached, so loading the stored name does not
            // write it back; the same order is used for the company name below.
            txtUsername.setText(SettingsProvider.getInstance(this).getSettingString("userName"));
            txtUsername.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    try {
                        // Every keystroke saves the whole current text, including an empty one.
                        SettingsProvider.getInstance(SettingsActivity.this).setSetting("userName", s.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            txtCompanyName.setText(SettingsProvider.getInstance(this).getSettingString("companyName"));
            txtCompanyName.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        SettingsProvider.getInstance(SettingsActivity.this).setSetting("companyName", s.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });


            RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
            // Moving focus to the layout means no text field holds focus when the screen opens.
            rlMain.requestFocus();
            logGuiEvent("");
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs; the
     * same holds for the other button handlers.
     */
    public void btnInviteDeviceClick(View view) {
        try {

            Map<String, String> params = new HashMap<String, String>();
            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception ex, String result) {
                    if (ex != null) {
                        handleApiError(ex);
                        return;
                    }
                    processResponseInviteDevice(result);

                }
            });
            // The request carries no parameters; the toast is shown right after the post is
            // started, before the server answers or fails.
            wmsApi.post("invitedevice", params);
            Toast.makeText(this, getString(R.string.invitedevicetoast), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * The invitation response is only written to the log; nothing on screen changes.
     */
    public void processResponseInviteDevice(String result) {
        try {
            Log.i("Result", "" + result);

        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }


    public void btnChangeCompanyClick(View view) {
        try {
            // Only an empty field is refused here; any other text, including spaces, is sent as
            // the new company code.
            if (!"".equalsIgnoreCase(txtChangeCompany.getText().toString())) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("newcompanycode", txtChangeCompany.getText().toString());
                wmsApi = new WmsApi(this);
                wmsApi.setOnActionComplededListener(new IActionCompleted() {
                    @Override
                    public void onActionCompleted(Exception ex, String result) {
                        if (ex != null) {
                            handleApiError(ex);
                            return;
                        }
                        processChangeCompanyResponse(result);
                    }
                });
                wmsApi.post("changecompany", params);
            } else {
                Toast.makeText(this, getString(R.string.invalidcompanyid), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    public void processChangeCompanyResponse(String result) {
        try {
            // A null result is logged, but evaluation still goes on with it.
            if (result == null)
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processChangeCompanyResponse result is null");

            ResponseEvaluater evaluater = new ResponseEvaluater(this, result);
            if (evaluater.IsResponseSuccesfull()) {

                JSONObject jsonResult = new JSONObject(evaluater.GetResponse());

                // A JSON null in the error field reads back through getString as the text null, so
                // that text is what marks a response without an error.
                String error = jsonResult.getString("error");
                if (error.equalsIgnoreCase("null")) {
                    String status = jsonResult.getString("status");
                    String newCompanyCode = jsonResult.getString("newcompanycode");
                    if (status.equalsIgnoreCase("ok") && error.equalsIgnoreCase("null")) {
                        // The new code is saved locally only after the server reports status ok,
                        // and the label then shows the bare code.
                        SettingsProvider.getInstance(this).setCompanyCode(newCompanyCode);
                        lblCompanyId.setText(newCompanyCode);
                        Toast.makeText(this, getString(R.string.companycodechanged), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.unabletochangecompany), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, getString(R.string.invalidcompanyid), Toast.LENGTH_LONG).show();
                }

            } else {
                // An unsuccessful response is only logged; the user gets no message.
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processChangeCompanyResponse - " + evaluater.getStatusMessage());
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    public void btnShareClick(View view) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The label text is shared as shown, so it includes the company-ID caption and not
            // just the code.
            sendIntent.putExtra(Intent.EXTRA_TEXT, lblCompanyId.getText().toString());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }

    }

    public void btnFactoryResetClick(View view) {
        // The reset is offered only when the company code equals this device's Android ID, which
        // holds for a device whose code came from its own ID and was never changed; after a
        // company change the comparison fails and only the toast is shown.
        if (Settings.Secure.getString(SettingsActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID).equalsIgnoreCase(SettingsProvider.getInstance(SettingsActivity.this).getCompanyCode())) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Only the positive button sends the request; the reset request carries no
                        // parameters.
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            Map<String, String> params = new HashMap<String, String>();
                            wmsApi = new WmsApi(SettingsActivity.this);
                            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                                @Override
                                public void onActionCompleted(Exception ex, String result) {
                                    if (ex != null) {
                                        handleApiError(ex);
                                        return;
                                    }
                                    Toast.makeText(SettingsActivity.this, getString(R.string.factoryresetcompleted), Toast.LENGTH_LONG).show();
                                }
                            });
                            wmsApi.post("factoryreset", params);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // One listener serves both buttons and tells them apart by the which value.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.surefactoryreset)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        } else {
            Toast.makeText(this, getString(R.string.onlyhostcanfacoryreset), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the help page in whatever app handles the view intent; with no such app startActivity
     * throws and the error is logged.
     */
    public void onJoinClick(View view){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://warehouse-app.example/faq/#invite"));
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }


    /**
     * Does the same as onJoinClick; the MenuItem parameter is not used.
     */
    public void onHelpClick(final MenuItem item) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://warehouse-app.example/faq/#invite"));
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; all other items, including
            // Home/Up, go to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        try {
            // The null check covers an onCreate that failed before the views were found; names are
            // posted when either is non-empty, and both are sent together even if one is empty.
            if (txtUsername != null && (!"".equalsIgnoreCase(txtUsername.getText().toString()) || !"".equalsIgnoreCase(txtCompanyName.getText().toString()))) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", txtUsername.getText().toString());
                params.put("companyname", txtCompanyName.getText().toString());
                wmsApi = new WmsApi(this);
                wmsApi.setOnActionComplededListener(new IActionCompleted() {
                    @Override
                    public void onActionCompleted(Exception ex, String result) {
                        if (ex != null) {
                            handleApiError(ex);
                            return;
                        }
                    }
                });
                wmsApi.post("changeusername", params);
            }
            // Releases the subscription provider only after the name post, and super.onDestroy
            // runs even when this block throws.
            if(subscriptionProvider != null)
                subscriptionProvider.onDestroy();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
        super.onDestroy();
    }
}
