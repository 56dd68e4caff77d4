/*
 * Lets the user split an outgoing amount over the stock locations of one product. OutActivity
 * passes the raw response, the product and the amount as intent extras, and each entry of the
 * response's "locations" array becomes a Location shown by OutSplitAdapter. Whenever the adapter
 * reports a change, the selected amounts are summed, and the check button works only when the sum
 * equals the requested amount. Tapping it posts all locations as JSON to the "out" action, and
 * processRemove closes the screen on success.
 */
package nl.jaltetor.warehousemanagement;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutSplitActivity extends ListActivity {
    private static final String TAG = "OutSplitActivity";

    /**
     * The requested total from the "amount" extra; it does not change while the screen is open.
     */
    private BigDecimal mAmount;
    /**
     * Sum of the locations' selected amounts, recomputed on each adapter change.
     */
    private BigDecimal mSelectedAmount;
    private String mProduct;
    private WmsApi wmsApi;
    private TextView lblAmount;
    private ImageButton imgCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_out_split);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FFFF6600"));
            lblAmount = (TextView) findViewById(R.id.lblAmount);
            imgCheck = (ImageButton) findViewById(R.id.imgCheck);

            // let the list items take focus so the amounts can be edited
            getListView().setItemsCanFocus(true);

            // Register Google Analytics
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("OutSplit");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            Intent intent = getIntent();
            // A missing intent, a missing "result", "product" or "amount" extra, or a missing
            // extras bundle closes the screen at once.
            if (intent == null) {
                this.finish();
                return;
            }
            if (!intent.hasExtra("result")) {
                this.finish();
                return;
            }
            if (!intent.hasExtra("product")) {
                this.finish();
                return;
            }
            if (!intent.hasExtra("amount")) {
                this.finish();
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                this.finish();
                return;
            }
            String result = bundle.getString("result", "");
            mProduct = bundle.getString("product", "");
            mAmount = new BigDecimal(bundle.getString("amount", "0"));
            // The response text is parsed again here. Each entry of "locations" becomes a
            // Location, and the list is created when the first entry arrives.
            JSONObject jobj = new JSONObject(result);
            JSONArray jarray = jobj.optJSONArray("locations");
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject location = jarray.getJSONObject(i);
                Location LocationObj = new Location(location, getApplicationContext());
                if (mLocations == null) {
                    mLocations = new ArrayList<>();
                }
                mLocations.add(LocationObj);
            }
            // Before any edit the label shows only the requested amount, e.g. ": 5" after the
            // label text; after edits it shows ": 5 / 3".
            String text = getString(R.string.amount) + ": " + mAmount.toString();
            lblAmount.setText(text);

            adapter = new OutSplitAdapter(getApplicationContext(), mLocations, this);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();

            adapter.setCustomEventListener(new OutSplitAdapter.OnCustomEventListener() {
                @Override
                public void onDataChanged() {
                    mSelectedAmount = BigDecimal.ZERO;
                    for ( Location loc : adapter.getLocations()) {
                        mSelectedAmount = mSelectedAmount.add(loc.getSelectedAmount());
                    }
                    String text = getString(R.string.amount) + ": " + mAmount.toString() + " / " + mSelectedAmount.toString();
                    lblAmount.setText(text);
                    // compareTo ignores scale, so a selected total of 5.00 matches a requested 5.
                    // Selecting 3 and 2 out of 5 enables the check. Selecting 3 and 1 greys it out
                    // and removes the click listener, so no post can start.
                    if (mSelectedAmount.compareTo(mAmount) == 0) {
                        imgCheck.setImageResource(R.drawable.check48);
                        imgCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                postSplit();
                            }
                        });
                    } else {
                        imgCheck.setImageResource(R.drawable.checkgray48);
                        imgCheck.setOnClickListener(null);
                    }
                }
            });
            // log creation of Activity
            logGuiEvent("Product: " + mProduct + " - Amount:" + mAmount.toString());
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    OutSplitAdapter adapter;

    private ArrayList<Location> mLocations;

    /**
     * Sends one post at a time: postInProgress is set before sending and cleared on a connection
     * error or at the end of processRemove. Gson serializes the whole mLocations list, which is
     * sent as the "locations" parameter next to "productid".
     */
    public void postSplit() {
        try {
            if (postInProgress == false) {
                postInProgress = true; // do not start 2 posts
                Gson gson = new GsonBuilder().create();
                JsonArray locationsArray = gson.toJsonTree(mLocations).getAsJsonArray();
                Map<String, String> params = new HashMap<>();
                params.put("productid", mProduct);
                params.put("locations", locationsArray.toString());
                wmsApi = new WmsApi(this);
                wmsApi.setOnActionComplededListener(new IActionCompleted() {
                    @Override
                    public void onActionCompleted(Exception exception, String result) {
                        if (exception != null) {
                            postInProgress = false;
                            handleApiError(exception);
                        } else {
                            processRemove(result);
                        }
                    }
                });
                wmsApi.post("out", params);
            }
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Shows a connection-error toast and logs the exception; a failure while doing so is logged as
     * well.
     */
    public void handleApiError(Exception exception) {
        try {
            Toast.makeText(this, getString(R.string.connectionerror), Toast.LENGTH_LONG).show();
            ErrorLogger.getInstance().LogException(this, exception);
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    private boolean postInProgress = false;

    /**
     * On success, shows any user message, closes the screen and confirms the removal. Otherwise it
     * shows the evaluater's message. The message is also logged unless it contains, in any case,
     * "product not in stock" or the repeated-transaction text. The lock is then released, so the
     * user can adjust and post again.
     */
    public void processRemove(String result) {
        try {
            Log.d(TAG, "" + result);
            ResponseEvaluater evaluater = new ResponseEvaluater(this, result);

            if (evaluater.IsResponseSuccesfull()
                    && !evaluater.HasErrorOrWarningMessage()) {
                if (evaluater.HasUserMessage()) {
                    evaluater.DisplayUserMessage();
                }

                this.finish();
                Toast.makeText(this, getString(R.string.removedfrominventory), Toast.LENGTH_SHORT).show();
            } else {
                evaluater.DisplayMessage();
                // log status messages other than the expected ones
                if (!evaluater.getStatusMessage().toLowerCase().contains("product not in stock")
                        && !evaluater.getStatusMessage().toLowerCase().contains("you did the same transaction the last 3 seconds")) {
                    ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processRemove - " + evaluater.getStatusMessage());
                }
            }
            postInProgress = false;
        } catch (Exception exc) {
            ErrorLogger.getInstance().LogException(this, exc);
        }
    }

    /**
     * Posts a "logevent" with the class name and the device time in whole seconds; e.g. 1234567 ms
     * gives "1234". The value is left out when empty. No completion listener is set, and the call
     * replaces the wmsApi field.
     */
    public void logGuiEvent(String value) {
        Long tsLong = System.currentTimeMillis() / 1000;
        Map<String, String> params = new HashMap<>();
        params.put("name", getClass().getSimpleName());
        params.put("devicetime", tsLong.toString());
        if (!value.equalsIgnoreCase("")) {
            params.put("value", value);
        }
        wmsApi = new WmsApi(this);
        wmsApi.post("logevent", params);
    }
}
