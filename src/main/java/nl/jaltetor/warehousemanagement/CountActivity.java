/*
 * Screen for checking stock counts per storage location. It loads all locations from the WMS API
 * into one spinner. Each location choice requests that location's products, which fill a second
 * spinner and prefill the amount field with the recorded amount. The user then either confirms the
 * count or submits a changed amount. Both actions send product, previous amount, entered amount
 * and location, and route the reply through processAdd, which marks the pressed button with a
 * check or exclamation icon. The postInProgress flag, set by uploadProgress and cleared by the
 * result handlers, ignores further submit clicks while one is pending.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountActivity extends InventoryManagementBaseActivity  {
    private EditText txtActualNumber;
    private Spinner sprLocations;
    private Spinner sprProducts;
    private Button btnOk;
    private Button btnChange;
    private ProgressBar progressBar;
    private static final String TAG = "CountActivity";
    /**
     * Each request method replaces this with a fresh instance, so it refers to the most recently
     * started call.
     */
    private WmsApi wmsApi;
    /**
     * Submission lock shared by both submit buttons. It is true from uploadProgress until
     * uploadSuccesfull, uploadUnSuccesfull or an exception in a submit callback clears it.
     */
    private boolean postInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_count);
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF353535"));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            subscription20Required();

            sprLocations = findViewById(R.id.sprLocations);
            sprProducts = findViewById(R.id.sprProducts);
            btnOk = findViewById(R.id.btnOk);
            btnChange = findViewById(R.id.btnChange);
            progressBar = findViewById(R.id.progressBar);
            txtActualNumber = findViewById(R.id.txtInNumber);
            txtActualNumber.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(22, 2) });

            Tracker mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
            mTracker.setScreenName(TAG);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Every location selection stores its id as selectedLocationItem so a later visit can
            // reselect it, then reloads the products for that location. This also runs after
            // processLocations fills and selects the spinner, which is how the first product load
            // starts.
            sprLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    SettingsProvider.getInstance(CountActivity.this).setSettingInt("selectedLocationItem", ((StorageLocation) sprLocations.getSelectedItem()).getId());
                    // getId() is turned into text and parsed back to an int for the request.
                    getProductsOnLocation(Integer.parseInt(((StorageLocation) sprLocations.getSelectedItem()).getId().toString()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Starts the asynchronous chain: products load only after locations arrive and one is
            // selected.
            getLocations();

            logGuiEvent("");
        }catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Requests all storage locations with no parameters. On an API exception the error goes to
     * handleApiError and the progress bar is hidden; otherwise the raw reply goes to
     * processLocations.
     */
    public void getLocations(){
        try{
            Map<String, String> params = new HashMap<>();

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String result) {
                    if(exception != null){
                        CountActivity.this.handleApiError(exception);
                        CountActivity.this.hideProgressBar();
                        return;
                    }
                    CountActivity.this.processLocations(result);
                }
            });

            wmsApi.post("getlocations", params);
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
            CountActivity.this.hideProgressBar();
        }
    }

    /**
     * Parses the reply into StorageLocation objects for sprLocations and restores the saved
     * selection. A null result is logged but is still passed on to ResponseEvaluater, and the
     * catch logs whatever fails from there.
     */
    public void processLocations(String result){
        try{
            if(result == null){
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations result is null");
            }
            Log.d(TAG, "" + result);
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);

            if(responseEvaluater.IsResponseSuccesfull()){
                JSONObject jsonObject = new JSONObject(responseEvaluater.GetResponse());

                if(jsonObject.has("locations")){
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    // Closes the soft keyboard belonging to the amount field once locations have
                    // arrived.
                    inputManager.hideSoftInputFromWindow(txtActualNumber.getWindowToken(), 0);

                    JSONArray jLocations = jsonObject.getJSONArray("locations");

                    // An empty list leaves sprLocations without an adapter, so no selection fires
                    // and no product request is made.
                    if(jLocations.length() == 0){
                        //Door gaan we niet
                    }
                    else {
                        StorageLocation[] locationList =  new StorageLocation[jLocations.length()];
                        for(int i=0; i<jLocations.length();i++){
                            JSONObject jLocation = jLocations.getJSONObject(i);
                            StorageLocation sl = new StorageLocation(jLocation);
                            locationList[i] = sl;
                        }
                        StorageLocationSpinAdapter adapter = new StorageLocationSpinAdapter(this, android.R.layout.simple_spinner_item, locationList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sprLocations.setAdapter(adapter);

                        // Falls back to position 0 when the saved id is not found. The default 0
                        // only matches a location whose id is 0. For example, a saved id 7 held by
                        // the item at position 3 gives index 3.
                        int index = 0;
                        for (int j = 0; j < sprLocations.getCount(); j++) {
                            if (((StorageLocation)sprLocations.getItemAtPosition(j)).getId().intValue() == SettingsProvider.getInstance(this).getSettingInt("selectedLocationItem", 0).intValue()) {
                                index=j;
                                break;
                            }
                        }
                        sprLocations.setSelection(index);
                    }
                }else {
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations no locations - " + responseEvaluater.getStatusMessage());
                }
            }
            else {
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processLocations - " + responseEvaluater.getStatusMessage());
            }

            // User messages are shown whether or not the reply counted as successful.
            if(responseEvaluater.HasUserMessage()){
                responseEvaluater.DisplayUserMessage();
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Shows the progress bar, then requests the inventory of the given location by id. Replies go
     * to processResponseEvents; exceptions go to handleApiError and the bar is hidden.
     */
    public void getProductsOnLocation(Integer locationid){
        try{
            showProgressBar();

            Map<String, String> params = new HashMap<>();
            params.put("locationid", locationid.toString());

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String result) {
                    if(exception != null){
                        CountActivity.this.handleApiError(exception);
                        CountActivity.this.hideProgressBar();
                        return;
                    }
                    CountActivity.this.processResponseEvents(result);
                }
            });

            wmsApi.post("storagelocationinventorybyid", params);
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
            CountActivity.this.hideProgressBar();
        }
    }

    /**
     * Rebuilds the product spinner from the reply. The old adapter is cleared first, so an empty,
     * failed or unparseable reply never leaves the previous location's products selectable; in
     * each of those cases the spinner is hidden as well.
     */
    public void processResponseEvents(String result){
        try{
            if(result == null){
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents result is null");
            }
            sprProducts.setAdapter(null);

            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            if(responseEvaluater.IsResponseSuccesfull()){
                JSONObject jsonObject = new JSONObject(responseEvaluater.GetResponse());
                if(jsonObject.has("products")){
                    JSONArray jProducts = jsonObject.getJSONArray("products");

                    if(jProducts.length() == 0){
                        hideProgressBar();
                        sprProducts.setVisibility(View.GONE);
                        //Door gaan we niet
                    }
                    else {
                        ArrayList<Product> products = new ArrayList<>();
                        for(int i=0; i<jProducts.length();i++){
                            JSONObject jProduct = jProducts.getJSONObject(i);
                            Product product = new Product(jProduct, getApplicationContext());
                            products.add(product);
                        }
                        ProductListAdapter adapter = new ProductListAdapter(getApplicationContext(), products, this);
                        sprProducts.setAdapter(adapter);

                        hideProgressBar();
                        sprProducts.setVisibility(View.VISIBLE);
                        // Picking a product copies its recorded amount into the amount field,
                        // overwriting anything the user typed.
                        sprProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                txtActualNumber.setText(((Product)sprProducts.getSelectedItem()).getAmount().toString());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {}
                        });
                    }
                }
                else {
                    hideProgressBar();
                    sprProducts.setVisibility(View.GONE);
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents No products - " + responseEvaluater.getStatusMessage());
                }
            }
            else {
                hideProgressBar();
                sprProducts.setVisibility(View.GONE);
                // The no-stock status is an expected outcome for an empty location and is not
                // logged; any other failure status is logged.
                if(!responseEvaluater.getStatusMessage().startsWith("Error: No products in stock at this location"))
                    ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processResponseEvents - " + responseEvaluater.getStatusMessage());
            }
        }
        catch (Exception ex){
            hideProgressBar();
            sprProducts.setVisibility(View.GONE);
            ErrorLogger.getInstance().LogException(this, ex);
        }
        // Runs after the try or the catch, so the bar is hidden on every path through them.
        hideProgressBar();
    }

    public void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Confirms the current count via countiscorrect and is ignored while postInProgress is true.
     * uploadProgress sets the flag and the progress icon before validation, so the
     * missing-selection path must call uploadUnSuccesfull to release the flag again.
     */
    public void onCorrectClick(View view) {
        try{
            if(!postInProgress){
                uploadProgress(btnOk);
                if(sprLocations.getSelectedItem() == null || sprProducts.getSelectedItem() == null){
                    uploadUnSuccesfull(btnOk);
                    Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                    return;
                }else{
                    Map<String, String> params = new HashMap<>();
                    params.put("productid", ((Product)sprProducts.getSelectedItem()).getId());
                    params.put("previousamount", ((Product)sprProducts.getSelectedItem()).getAmount().toString());
                    // The amount is sent exactly as typed, including empty text.
                    params.put("actualamount", txtActualNumber.getText().toString());
                    params.put("locationid", ((StorageLocation)sprLocations.getSelectedItem()).getId().toString());

                    wmsApi = new WmsApi(this);
                    wmsApi.setOnActionComplededListener(new IActionCompleted() {
                        @Override
                        public void onActionCompleted(Exception exception, String result) {
                            if(exception != null){
                                // The flag is cleared here because processAdd, which would
                                // otherwise reset it, is skipped on exceptions; the button keeps
                                // its progress icon.
                                postInProgress = false;
                                CountActivity.this.handleApiError(exception);
                                return;
                            }
                            CountActivity.this.processAdd(result, btnOk);
                        }
                    });

                    wmsApi.post("countiscorrect", params);
                }
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Same flow as onCorrectClick, but it posts to countchangeamount and marks btnChange; its
     * catch also hides the progress bar.
     */
    public void onChangeClick(View view) {
        try{
            if(!postInProgress) {
                uploadProgress(btnChange);
                if (sprLocations.getSelectedItem() == null || sprProducts.getSelectedItem() == null) {
                    uploadUnSuccesfull(btnChange);
                    Toast.makeText(this, getString(R.string.sprLocationserror), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("productid", ((Product) sprProducts.getSelectedItem()).getId());
                    params.put("previousamount", ((Product) sprProducts.getSelectedItem()).getAmount().toString());
                    params.put("actualamount", txtActualNumber.getText().toString());
                    params.put("locationid", ((StorageLocation) sprLocations.getSelectedItem()).getId().toString());

                    wmsApi = new WmsApi(this);
                    wmsApi.setOnActionComplededListener(new IActionCompleted() {
                        @Override
                        public void onActionCompleted(Exception exception, String result) {
                            if (exception != null) {
                                postInProgress = false;
                                CountActivity.this.handleApiError(exception);
                                return;
                            }
                            CountActivity.this.processAdd(result, btnChange);
                        }
                    });

                    wmsApi.post("countchangeamount", params);
                }
            }
        }catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    /**
     * Handles three outcomes. A success with no error or warning message gives the check icon and
     * a short toast. A failure without such a message gives the exclamation icon, a toast that
     * includes the reply's error field when present, and a log entry. Any reply carrying an error
     * or warning message gives the exclamation icon and lets ResponseEvaluater display it. Each
     * branch releases postInProgress through the icon helpers.
     */
    public void processAdd(String result, Button button){
        try{
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            if(responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()){
                uploadSuccesfull(button);
                Toast.makeText(this, getString(R.string.successful), Toast.LENGTH_SHORT).show();
            }
            else if (!responseEvaluater.IsResponseSuccesfull() && !responseEvaluater.HasErrorOrWarningMessage()){
                uploadUnSuccesfull(button);
                // Parses the raw result rather than GetResponse() to read a top-level error field.
                // A non-JSON result throws here and is logged by the catch after the icon has
                // already been set.
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.has("error")){
                    Toast.makeText(this, getString(R.string.oopserror) + ": " + jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, getString(R.string.oopserror), Toast.LENGTH_LONG).show();
                }
                ErrorLogger.getInstance().LogMessage(this, this.getClass().getSimpleName() + " - processAdd - " + responseEvaluater.getStatusMessage());
            }
            else {
                uploadUnSuccesfull(button);
                responseEvaluater.DisplayMessage();
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Puts a 20dp check icon on the right side of the button and releases the submission lock.
     */
    public void uploadSuccesfull(Button button){
        try{
            // applyDimension converts 20dp to pixels for the current screen density, for example
            // 40px at density 2.0. setBounds is required because setCompoundDrawables draws the
            // drawable with its own bounds.
            Float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            Drawable img = ContextCompat.getDrawable(this, R.drawable.check48);
            img.setBounds( 0, 0, pixels.intValue(), pixels.intValue() );
            button.setCompoundDrawables( null, null, img, null );
            postInProgress = false;
        }catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Same as uploadSuccesfull but with the exclamation icon.
     */
    public void uploadUnSuccesfull(Button button){
        try{
            Float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            Drawable img = ContextCompat.getDrawable(this, R.drawable.exclamation);
            img.setBounds( 0, 0, pixels.intValue(), pixels.intValue() );
            button.setCompoundDrawables( null, null, img, null );
            postInProgress = false;
        }catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Sets postInProgress before loading the icon, so the lock holds even if loading the drawable
     * throws.
     */
    public void uploadProgress(Button button){
        try{
            postInProgress = true;
            Float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            Drawable img = ContextCompat.getDrawable(this, R.drawable.progress);
            img.setBounds( 0, 0, pixels.intValue(), pixels.intValue() );
            button.setCompoundDrawables( null, null, img, null );
        }catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * An empty field becomes 1. Otherwise the value is decremented but never below 1: 3 becomes 2,
     * 1 stays 1, and 0 stays 0.
     */
    public void onSubtractAmountClick(View view) {
        try{
            if(txtActualNumber.getText().toString().equalsIgnoreCase("")){
                txtActualNumber.setText("1");
            }
            else {
                // Long.parseLong throws on text that is not a whole number, such as 2.5. The catch
                // then logs it and the field stays unchanged.
                Long amount = Long.parseLong(txtActualNumber.getText().toString());
                if(amount > 1) {
                    amount--;
                }
                txtActualNumber.setText(amount.toString());
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * An empty field becomes 1. Otherwise the value is incremented unless it is already
     * Long.MAX_VALUE, so it cannot wrap to a negative number.
     */
    public void onAddAmountClick(View view) {
        try{
            if(txtActualNumber.getText().toString().equalsIgnoreCase("")){
                txtActualNumber.setText("1");
            }
            else {
                Long amount = Long.parseLong(txtActualNumber.getText().toString());
                // Long.MAX_VALUE is turned into text and parsed back, which yields the same value.
                if(amount < Long.parseLong(Long.MAX_VALUE + ""))
                    amount++;
                txtActualNumber.setText(amount.toString());
            }
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(CountActivity.this, ex);
        }
    }

    /**
     * Opens the count help page in whichever app handles ACTION_VIEW for web addresses. A failure,
     * such as no app handling it, is logged.
     */
    public void onHelpClick (MenuItem menuItem){
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/faq/#count"));
            startActivity(browserIntent);
        }
        catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true makes the inflated help menu show.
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
            // The settings item is consumed without any action. Other items, including Up, go to
            // the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
