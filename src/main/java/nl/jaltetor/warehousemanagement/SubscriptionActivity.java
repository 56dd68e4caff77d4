/*
 * Shows four subscription products, monthly and yearly for two tiers, with their store prices and
 * which ones the user already holds, and starts purchases. onCreate sets two listeners on the
 * SubscriptionProvider. When product details arrive, subscriptions are refreshed and prices are
 * written; when subscription data arrives, the button of each owned product is marked bought.
 * Subscriptions held through the web and the free trial change which views show, each buy tap
 * hands a product id to the provider, and a successful purchase result is posted to the server
 * API. View updates made from provider callbacks go through runOnUiThread.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends InventoryManagementBaseActivity
{
    private static final String TAG = "SubscriptionActivity";
    /**
     * Taken from getInstance in onCreate, then released and nulled in onDestroy; every handler
     * below depends on it.
     */
    private SubscriptionProvider subscriptionProvider;
    private Button btnGetBronze;
    private Button btnGetSilver;
    private Button btnGetBronzeYear;
    private Button btnGetSilverYear;
    private TextView txtPriceBronze;
    private TextView txtPriceSilver;
    private TextView txtPriceBronzeYear;
    private TextView txtPriceSilverYear;
    private TextView txtWebSubscription;
    /**
     * Created anew for each successful purchase result, so only the latest instance is kept.
     */
    private WmsApi wmsApi;
    /**
     * Analytics tracker from the application, used for the screen view and for the purchase
     * intention and bought events.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base setup also runs inside the try, so any exception during screen setup goes
            // to ErrorLogger instead of leaving onCreate.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_subscription);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FFD51111"));

            setSupportActionBar(toolbar);
            // getSupportActionBar can return null, hence the check before the up arrow is enabled.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            txtPriceBronze = (TextView) findViewById(R.id.txtPriceBronze);
            txtPriceSilver = (TextView) findViewById(R.id.txtPriceSilver);

            txtPriceBronzeYear = (TextView) findViewById(R.id.txtPriceBronzeYear);
            txtPriceSilverYear = (TextView) findViewById(R.id.txtPriceSilverYear);

            txtWebSubscription = (TextView) findViewById(R.id.txtWebSubscription);
            btnGetBronzeYear = (Button) findViewById(R.id.btnGetBronzeYear);
            btnGetSilverYear = (Button) findViewById(R.id.btnGetSilverYear);


            // The monthly bronze button has the id btnSubscribeNow, unlike the other buy buttons.
            btnGetBronze = (Button) findViewById(R.id.btnSubscribeNow);
            btnGetSilver = (Button) findViewById(R.id.btnGetSilver);

            subscriptionProvider = SubscriptionProvider.getInstance(this);
            // Each product id is checked on its own (isBought), so any mix of the four buttons can
            // end up marked as bought.
            subscriptionProvider.setSubscriptionListener(new SubscriptionProvider.SubscriptionProviderListener() {
                @Override
                public void onDataloaded(List skusToCheck) {
                    if(isBought("wms_2016_10_y"))
                    {
                        setBronzeYearActive();
                    }
                    if(isBought("wms_2016_20_y"))
                    {
                        setSilverYearActive();
                    }

                    if(isBought("wms_2016_10"))
                    {
                        setBronzeMonthActive();
                    }
                    if(isBought("wms_2016_20"))
                    {
                        setSilverMonthActive();
                    }
                }
            });

            // Subscriptions are refreshed before prices are written, so ownership is rechecked
            // each time details arrive; a null list reaches refreshPrices and shows the
            // isgoogleplayinstalled message.
            subscriptionProvider.setSkuInfoListener(new SubscriptionProvider.SkuDetailsProviderListener() {
                @Override
                public void onDataloaded(List<ProductDetails> skuDetails) {
                    subscriptionProvider.refreshSubscriptions();
                    refreshPrices(skuDetails);
                }
            });

            // Both listeners are registered before Connect and the two queries, so results from
            // these calls reach the handlers above.
            subscriptionProvider.Connect();
            subscriptionProvider.getSubscriptionInfo();
            subscriptionProvider.refreshSubscriptions();

            // isSet is checked before the flag is read; a basic web subscription shows the web
            // note and hides the rows under the free, bronze and silver titles plus the free and
            // bronze subscribe groups.
            if (SettingsProvider.getInstance(this).isSet("hasBasicSubscriptionFromWeb") && SettingsProvider.getInstance(this).getSettingBool("hasBasicSubscriptionFromWeb", false)) {
                txtWebSubscription.setVisibility(View.VISIBLE);
                findViewById(R.id.txtFreeTitle).setVisibility(View.GONE);
                findViewById(R.id.rlBronze0).setVisibility(View.GONE);
                findViewById(R.id.rlBronze1).setVisibility(View.GONE);
                findViewById(R.id.rlBronze2).setVisibility(View.GONE);
                findViewById(R.id.glSubscribeFree).setVisibility(View.GONE);

                findViewById(R.id.txtBronzeTitle).setVisibility(View.GONE);
                findViewById(R.id.rlSilver0).setVisibility(View.GONE);
                findViewById(R.id.rlSilver1).setVisibility(View.GONE);
                findViewById(R.id.rlSilver2).setVisibility(View.GONE);
                findViewById(R.id.rlSilver3).setVisibility(View.GONE);
                findViewById(R.id.glSubscribeBronze).setVisibility(View.GONE);

                findViewById(R.id.txtSilverTitle).setVisibility(View.GONE);
                findViewById(R.id.rlGold0).setVisibility(View.GONE);
                findViewById(R.id.rlGold1).setVisibility(View.GONE);
                findViewById(R.id.rlGold2).setVisibility(View.GONE);
                findViewById(R.id.rlGold3).setVisibility(View.GONE);
                findViewById(R.id.rlGold4).setVisibility(View.GONE);
                findViewById(R.id.rlGold5).setVisibility(View.GONE);
                findViewById(R.id.rlGold6).setVisibility(View.GONE);

            }

            // A premium web subscription hides exactly the same views as the basic one, so both
            // flags together give the same screen as either alone.
            if (SettingsProvider.getInstance(this).isSet("hasPremiumSubscriptionFromWeb") && SettingsProvider.getInstance(this).getSettingBool("hasPremiumSubscriptionFromWeb", false)) {
                txtWebSubscription.setVisibility(View.VISIBLE);
                findViewById(R.id.txtFreeTitle).setVisibility(View.GONE);
                findViewById(R.id.rlBronze0).setVisibility(View.GONE);
                findViewById(R.id.rlBronze1).setVisibility(View.GONE);
                findViewById(R.id.rlBronze2).setVisibility(View.GONE);
                findViewById(R.id.glSubscribeFree).setVisibility(View.GONE);

                findViewById(R.id.txtBronzeTitle).setVisibility(View.GONE);
                findViewById(R.id.rlSilver0).setVisibility(View.GONE);
                findViewById(R.id.rlSilver1).setVisibility(View.GONE);
                findViewById(R.id.rlSilver2).setVisibility(View.GONE);
                findViewById(R.id.rlSilver3).setVisibility(View.GONE);
                findViewById(R.id.glSubscribeBronze).setVisibility(View.GONE);

                findViewById(R.id.txtSilverTitle).setVisibility(View.GONE);
                findViewById(R.id.rlGold0).setVisibility(View.GONE);
                findViewById(R.id.rlGold1).setVisibility(View.GONE);
                findViewById(R.id.rlGold2).setVisibility(View.GONE);
                findViewById(R.id.rlGold3).setVisibility(View.GONE);
                findViewById(R.id.rlGold4).setVisibility(View.GONE);
                findViewById(R.id.rlGold5).setVisibility(View.GONE);
                findViewById(R.id.rlGold6).setVisibility(View.GONE);

            }


            TextView txtFreeTrial = (TextView) findViewById(R.id.txtFreeTrial);

            // The trial note is hidden unless SubscriptionFreeTrial is true; when it is true, the
            // due date may be appended on a new line.
            if (!SettingsProvider.getInstance(this).getSettingBool("SubscriptionFreeTrial", false))
            {
                txtFreeTrial.setVisibility(View.GONE);
            }
            else
            {
                Long timeStampInSeconds = SettingsProvider.getInstance(this).getSettingLong("TrialDueDate");
                // A stored value of 0 adds no date, leaving the note's text unchanged.
                if(timeStampInSeconds != 0) {
                    // The setting holds seconds and Date expects milliseconds, so 86,400 s becomes
                    // 86,400,000 ms.
                    Date trialDueDate = new Date(timeStampInSeconds * 1000);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(trialDueDate);
                    // getDateInstance formats in the device's default locale and default date
                    // style.
                    DateFormat df = DateFormat.getDateInstance();
                    txtFreeTrial.setText(txtFreeTrial.getText().toString() + System.getProperty("line.separator") + getString(R.string.trialduedate) + " " + df.format(cal.getTime()));
                }
            }

            // The cast needs the application object to be an AnalyticsApplication; otherwise a
            // ClassCastException goes to the catch below.
            mTracker = ((AnalyticsApplication)getApplication()).getDefaultTracker();
            mTracker.setScreenName("SubscriptionActivity");
            mTracker.enableAdvertisingIdCollection(true);

            // One screen-view hit is sent per onCreate, so recreating the activity sends another.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            logGuiEvent("");

        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume: Start");
        super.onResume();
    }

    /**
     * During the trial hasSubscription answers true for every product, so a tier is then marked
     * from the owned SKUs only; after the trial hasSubscription also counts web subscriptions.
     */
    private boolean isBought(String sku)
    {
        if (SettingsProvider.getInstance(this).getSettingBool("SubscriptionFreeTrial", false)) {
            ArrayList<String> ownedSkus = subscriptionProvider.getOwnedSkus();
            // A null owned list counts as not bought.
            return ownedSkus != null && ownedSkus.contains(sku);
        }
        // The single id is wrapped in a one-element list because hasSubscription takes a list.
        return subscriptionProvider.hasSubscription(new ArrayList<>(Arrays.asList(sku)));
    }

    private void setBronzeYearActive()
    {
        // runOnUiThread lets provider callbacks change the button on whichever thread they arrive;
        // on the UI thread it runs at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetBronzeYear.setBackgroundResource(R.drawable.green_button);
                btnGetBronzeYear.setText(getString(R.string.bought));
            }
        });
    }

    /**
     * Gives the yearly silver button the green background and bought text, posted in the same way
     * as setBronzeYearActive.
     */
    private void setSilverYearActive()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetSilverYear.setBackgroundResource(R.drawable.green_button);
                btnGetSilverYear.setText(getString(R.string.bought));
            }
        });
    }


    /**
     * Marks the monthly bronze button, whose view id is btnSubscribeNow.
     */
    private void setBronzeMonthActive()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetBronze.setBackgroundResource(R.drawable.green_button);
                btnGetBronze.setText(getString(R.string.bought));
            }
        });
    }

    /**
     * Marks the monthly silver button bought through the UI thread.
     */
    private void setSilverMonthActive()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetSilver.setBackgroundResource(R.drawable.green_button);
                btnGetSilver.setText(getString(R.string.bought));
            }
        });
    }

    /**
     * For each of the four known ids, writes the first pricing phase of the first offer, plus a
     * period suffix, into that product's price field, and skips any other id. For example,
     * wms_2016_20_y with formatted price 9,99 gets the peryear string appended and goes to
     * txtPriceSilverYear. Views are set through setText because this runs from a provider
     * listener.
     */
    public void refreshPrices(List<ProductDetails> skuDetails)
    {
        try {

            if (skuDetails != null) {
                for (ProductDetails sku : skuDetails) {
                    String productId = sku.getProductId();
                    // Only the first offer and its first pricing phase are read; an empty list
                    // here throws, the catch ends the loop, and any later products stay unpriced.
                    String price = sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    if (productId.equals("wms_2016_10")) {
                        // Each id matches at most one branch, so a price gets exactly one suffix.
                        price += " " + getString(R.string.permonth);
                        setText(txtPriceBronze, price);
                    }
                    if (productId.equals("wms_2016_20")) {
                        price += " " + getString(R.string.permonth);
                        setText(txtPriceSilver, price);
                    }

                    if (productId.equals("wms_2016_10_y")) {
                        price += " " + getString(R.string.peryear);
                        setText(txtPriceBronzeYear, price);
                    }
                    if (productId.equals("wms_2016_20_y")) {
                        price += " " + getString(R.string.peryear);
                        setText(txtPriceSilverYear, price);
                    }
                }
            } else {
                // handle the case that something went wrong
                Toast.makeText(this, getString(R.string.isgoogleplayinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any failure while reading the details is logged, and prices already written stay on
            // screen.
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Posts the text change to the UI thread; the parameters are final so the anonymous Runnable
     * can capture them.
     */
    private void setText(final TextView textView, final String text)
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    /**
     * Starts the monthly bronze purchase, then records the intention in the GUI log and in
     * analytics with label 10. If buySubscription throws, the log and the event are skipped and
     * the exception is logged.
     */
    public void onBuyClick(View view) {
        try {
            subscriptionProvider.buySubscription("wms_2016_10");
            logGuiEvent("Buy 10");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Subscription")
                    .setAction("Intention")
                    .setLabel("10")
                    .setValue(1)
                    .build());

        }
        catch(Exception e)
        {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same flow for the monthly silver product, labelled 20.
     */
    public void onBuySilverClick(View view) {
        try {
            subscriptionProvider.buySubscription("wms_2016_20");
            logGuiEvent("Buy 20");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Subscription")
                    .setAction("Intention")
                    .setLabel("20")
                    .setValue(1)
                    .build());
        }
        catch(Exception e)
        {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same flow for the yearly bronze product, labelled 10 year.
     */
    public void onBuyClickYear(View view) {
        try {
            subscriptionProvider.buySubscription("wms_2016_10_y");
            logGuiEvent("Buy 10 year");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Subscription")
                    .setAction("Intention")
                    .setLabel("10 year")
                    .setValue(1)
                    .build());
        }
        catch(Exception e)
        {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    /**
     * Same flow for the yearly silver product, labelled 20 year.
     */
    public void onBuySilverClickYear(View view) {
        try {
            subscriptionProvider.buySubscription("wms_2016_20_y");
            logGuiEvent("Buy 20 year");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Subscription")
                    .setAction("Intention")
                    .setLabel("20 year")
                    .setValue(1)
                    .build());

        }
        catch(Exception e)
        {
            ErrorLogger.getInstance().LogException(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 with RESULT_OK is handled; any other result does nothing here.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    String sku = "";
                    try {
                        JSONObject jo = null;
                        String purchaseData;
                        // With no data intent nothing is parsed or posted, but subscriptions are
                        // still refreshed below.
                        if (data != null) {
                            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                            // The extra must be JSON with a productId; bad JSON or a missing field
                            // throws JSONException, which the inner catch turns into a toast.
                            jo = new JSONObject(purchaseData);
                            sku = jo.getString("productId");
                            Toast.makeText(getApplicationContext(), getString(R.string.thanksforupgrading), Toast.LENGTH_LONG).show();
                            logGuiEvent("Subscriptionbought - " + purchaseData);

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Subscription")
                                    .setAction("Bought")
                                    .setLabel(sku)
                                    .setValue(1)
                                    .build());

                            // The server receives the product id under sku and the raw purchase
                            // JSON under purchasedata.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("sku", sku);
                            params.put("purchasedata", purchaseData);

                            wmsApi = new WmsApi(this);
                            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                                @Override
                                public void onActionCompleted(Exception ex, String response) {
                                    // Only failures are acted on; a successful response is
                                    // ignored.
                                    if (ex != null) {
                                        handleApiError(ex);
                                    }
                                }
                            });
                            wmsApi.post("buysubscription", params);
                        }
                        // Rereads ownership from the provider whether or not purchase data came
                        // back.
                        subscriptionProvider.refreshSubscriptions();
                    } catch (JSONException e) {
                        // A parse failure shows a fixed message and skips both the server post and
                        // the refresh above.
                        Toast.makeText(getApplicationContext(), "Failed to parse purchase data.", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance().LogException(this, e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // The null check and reset ensure the provider's onDestroy is called only while the field
        // is set, and drop this activity's reference before the base teardown.
        if (subscriptionProvider != null)
        {
            subscriptionProvider.onDestroy();
            subscriptionProvider = null;
        }

        super.onDestroy();
    }
}
