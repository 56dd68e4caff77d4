/*
 * Shows one product, named by the productid intent extra, for editing and saves the changes.
 * onCreate binds the views and calls getProductInformation, which posts getproductbyid and hands
 * the reply to processResponseEvents to fill the fields. btnSaveOnClick checks min and max and
 * posts saveproductbyid with all editable fields as strings. processAdd then turns the reply into
 * a toast and an icon on the save button. The three upload methods set that icon, while the
 * progress bar is shown only for the initial load.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEditActivity extends InventoryManagementBaseActivity {
    private ProgressBar pgbLoadingItems;
    /**
     * Replaced by a new WmsApi on each request, so only the latest request's object is held here.
     */
    private WmsApi wmsApi;
    private TextView edtName;
    private TextView edtPrice;
    private TextView edtMinAmount;
    private TextView edtMaxAmount;
    private TextView lblCreatedValue;
    private TextView lblModifiedValue;
    private Switch swInactive;
    private Button btnSave;

    /**
     * Set once in onCreate from the intent; both the load and the save send it as productid.
     */
    private String productId;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged, and the screen stays open in whatever state it
        // reached.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_product_edit);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            TextView lblProductId = (TextView) findViewById(R.id.lblProductId);
            edtName = (TextView)findViewById(R.id.edtName);
            edtMinAmount = (TextView)findViewById(R.id.edtMinAmount);
            // Min and max get a DecimalDigitsInputFilter; name and price get no input filter here.
            edtMinAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(22, 2)});
            edtMaxAmount = (TextView)findViewById(R.id.edtMaxAmount);
            edtMaxAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(22, 2)});
            edtPrice = (TextView)findViewById(R.id.edtPrice);
            pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);
            btnSave = (Button)findViewById(R.id.btnSave);
            lblCreatedValue = (TextView)findViewById(R.id.lblCreatedValue);
            lblModifiedValue = (TextView)findViewById(R.id.lblModifiedValue);
            swInactive = (Switch)findViewById(R.id.swInactive);

            Intent intent = getIntent();
            // Without a productid extra, or with an empty one, there is nothing to load, so the
            // activity closes at once.
            if (!intent.hasExtra("productid")) {
                finish();
                return;
            }

            // getString with a default gives an empty string if the extra holds no string value,
            // which the next check catches.
            productId = intent.getExtras().getString("productid", "");
            if (productId.equalsIgnoreCase("")) {
                finish();
                return;
            }
            // pgbLoadingItems is already assigned above, which this call needs because it shows
            // the progress bar straight away.
            getProductInformation();
            lblProductId.setText(productId);
            pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);

            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("ProductEditActivity");
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            this.logGuiEvent("Productid: " + productId);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    public void getProductInformation() {
        try{
            this.showProgressBar();
            Map<String,String> postData =new HashMap<String,String>();
            postData.put("productid", productId);

            this.wmsApi = new WmsApi(this);
            // Runs when the request finishes; on error the bar is hidden here, and on success
            // processResponseEvents hides it.
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception e, String result) {
                    if (e != null) {
                        handleApiError(e);
                        uploadUnSuccesfull();
                        hideProgressBar();
                        return;
                    }

                    processResponseEvents(result);
                }
            });
            wmsApi.post("getproductbyid",postData);
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
            uploadUnSuccesfull();
            hideProgressBar();
        }
    }

    public void processResponseEvents(String response) {
        try {
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, response);

            // Only a successful response is parsed; otherwise the status message is logged and the
            // fields stay empty.
            if (responseEvaluater.IsResponseSuccesfull()) {
                JSONObject jsonResult = new JSONObject(responseEvaluater.GetResponse());
                if (jsonResult.has("product")) {
                    JSONArray productArr = jsonResult.getJSONArray("product");
                    if (productArr.length() == 0) {
                        // Response OK, but no data
                        this.hideProgressBar();
                        return;
                    } else {
                        // Only the first product in the array is shown.
                        JSONObject jsonProduct = productArr.getJSONObject(0);
                        Product product = new Product(jsonProduct, getApplicationContext());

                        edtName.setText(product.getName());
                        // Min, max, price and inactive must all be in the response: a missing key
                        // leaves its getter null, and the exception goes to the catch at the end,
                        // which hides the bar and logs it, leaving the later fields unfilled.
                        edtMinAmount.setText(product.getMinAmount().toString());
                        edtMaxAmount.setText(product.getMaxAmount().toString());
                        edtPrice.setText(product.getPrice().toString());

                        String createdValue = product.getCreatedBy() + " @ " + product.getCreated();
                        lblCreatedValue.setText(createdValue);

                        // A modified value equal to the all-zero timestamp is shown as "-" instead
                        // of a name and time. Product has already converted it, so the raw value is read.
                        if (!jsonProduct.optString("modified").equalsIgnoreCase("0000-00-00 00:00:00")) {
                            String modifiedValue = product.getModifiedBy() + " @ " + product.getModified();
                            lblModifiedValue.setText(modifiedValue);
                        } else {
                            lblModifiedValue.setText("-");
                        }

                        swInactive.setChecked(product.getInactive());

                        // Hides the keyboard once the fields are filled, so it does not cover the
                        // loaded values.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
                        this.hideProgressBar();
                    }
                } else {
                    this.hideProgressBar();
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents no products - " + responseEvaluater.getStatusMessage());

                }
            } else {
                this.hideProgressBar();
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents - " + responseEvaluater.getStatusMessage());
            }
        } catch (Exception e) {
            this.hideProgressBar();
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Validates min and max locally, then posts the whole form; the icon on the save button shows
     * the outcome.
     */
    public void btnSaveOnClick(View v) {
        try{

            // Empty min or max is refused before parsing; clearing the button icon removes the
            // result of an earlier save.
            if (edtMinAmount.getText().toString().equals("") || edtMaxAmount.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.minmaxnotvalid), Toast.LENGTH_LONG).show();
                btnSave.setCompoundDrawables(null, null, null, null);
                return;
            }

            BigDecimal min = new BigDecimal(edtMinAmount.getText().toString());
            BigDecimal max = new BigDecimal(edtMaxAmount.getText().toString());
            // Refuses only a min greater than max: 10 and 5 is refused, while 5 and 5 is accepted.
            if (min.compareTo(max) == 1) {
                Toast.makeText(this, getString(R.string.minmaxnotvalid), Toast.LENGTH_LONG).show();
                btnSave.setCompoundDrawables(null, null, null, null);
                return;
            }

            // The progress icon is set only once validation has passed.
            uploadProgress();

            // The server receives inactive as the text "true" or "false".
            String inactive = this.swInactive.isChecked() ? "true" : "false";

            Map<String,String> postData =new HashMap<String,String>();
            postData.put("productid", productId);
            postData.put("name", edtName.getText().toString());
            postData.put("minamount", edtMinAmount.getText().toString());
            postData.put("maxamount", edtMaxAmount.getText().toString());
            // Price is sent as typed, without a local number check.
            postData.put("price", edtPrice.getText().toString());
            postData.put("inactive", inactive);

            this.wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception e, String result) {
                    // On a request error the icon switches to the exclamation mark; otherwise
                    // processAdd reads the reply.
                    if (e != null) {
                        handleApiError(e);
                        uploadUnSuccesfull();
                        return;
                    }
                    processAdd(result);
                }
            });
            wmsApi.post("saveproductbyid", postData);
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.invalidnumber), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
            uploadUnSuccesfull();
        }
    }

    public void processAdd(String response) {
        try{
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, response);

            // Three outcomes. Success with no message shows the check icon. Failure with no
            // message shows the exclamation icon plus the reply's error text if it has one. Any
            // reply carrying an error or warning message, even a successful one, shows the
            // exclamation icon and that message.
            if (responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadSuccesfull();
                Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            } else if (!responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()) {
                uploadUnSuccesfull();
                // The error text is read from the top-level "error" key of the raw response, not
                // from GetResponse.
                JSONObject jsonData = new JSONObject(response);
                if (jsonData.has("error")) {
                    Toast.makeText(this, getString(R.string.oopserror) + ": " + jsonData.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.oopserror), Toast.LENGTH_LONG).show();
                }
            } else {
                uploadUnSuccesfull();
                responseEvaluater.DisplayMessage();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Puts a check icon at the end of the save button after a save the server accepted without
     * messages.
     */
    public void uploadSuccesfull() {
        try {
            // Converts 20 dp to pixels for the current screen, for example 40 px at density 2.0;
            // intValue drops any fraction.
            Float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.check48);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set first;
            // otherwise the icon would be drawn with empty bounds.
            img.setBounds( 0, 0, dp.intValue(), dp.intValue() );
            btnSave.setCompoundDrawables( null, null, img, null );
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same sizing as uploadSuccesfull, with the exclamation icon for a failed load or save.
     */
    public void uploadUnSuccesfull() {
        try {
            Float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.exclamation);
            img.setBounds( 0, 0, dp.intValue(), dp.intValue() );
            btnSave.setCompoundDrawables( null, null, img, null );
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same sizing, with the progress icon shown while a save request is running.
     */
    public void uploadProgress() {
        try {
            Float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(this, R.drawable.progress);
            img.setBounds( 0, 0, dp.intValue(), dp.intValue() );
            btnSave.setCompoundDrawables( null, null, img, null );
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    public void showProgressBar() {
        pgbLoadingItems.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, so the rest of the screen does not shift.
        pgbLoadingItems.setVisibility(View.INVISIBLE);
    }
}
