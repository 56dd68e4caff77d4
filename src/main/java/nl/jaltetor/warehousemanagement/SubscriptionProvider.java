/*
 * Wraps the Play Billing client as one shared instance that loads the four subscription products,
 * launches purchases, acknowledges them and decides whether the user counts as subscribed. Connect
 * must run first: when setup reports OK it calls refreshSubscriptions and getSubscriptionInfo.
 * refreshSubscriptions queries owned subscriptions, records their product ids in ownedSkus and
 * posts them to the server through WmsApi. getSubscriptionInfo caches ProductDetails per product
 * id for buySubscription. Purchases finished in the billing flow return through
 * onPurchasesUpdated, where they are acknowledged and trigger another refresh, while
 * hasSubscription and isTrialAlmostExpired combine ownedSkus with flags read from
 * SettingsProvider.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.ServiceConnection;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionProvider implements PurchasesUpdatedListener {

    private static final String TAG = "SubscriptionProvider";
    private static SubscriptionProvider _instance = null;

    /**
     * Receives the raw purchase list from each subscription refresh that returns at least one
     * purchase.
     */
    public interface SubscriptionProviderListener{
        public void onDataloaded(List purchases);
    }

    /**
     * Receives the product details list from getSubscriptionInfo when its response holds at least
     * one product.
     */
    public interface SkuDetailsProviderListener {
        public void onDataloaded(List<ProductDetails> productDetails);
    }

    /**
     * Static like the instance. Whether it is set also decides whether refreshSubscriptions
     * acknowledges the purchases it finds, because that loop runs only while a listener is
     * registered.
     */
    private static SubscriptionProviderListener listener;
    private static SkuDetailsProviderListener listenerSkuInfo;
    /**
     * Replaced by every getInstance call, so billing flows, toasts, settings and logging use the
     * activity passed most recently.
     */
    private static Activity _activity;
    private ServiceConnection mServiceConn;
    /**
     * Set to false when the instance is created; onDestroy unbinds mServiceConn only while this is
     * true.
     */
    private static Boolean mServiceIsBound;
    /**
     * Product ids of owned subscriptions. addOwnedSkus creates this list lazily and only ever adds
     * to it, so ids found by earlier refreshes stay here for hasSubscription and
     * isTrialAlmostExpired; it stays null until a refresh finds a purchase.
     */
    private ArrayList<String> ownedSkus;
    /**
     * Rebuilt on every purchases query response and holds at most one entry: the whole purchase
     * list as text.
     */
    private ArrayList<String> purchaseDataList;
    private ArrayList<String> signatureList;
    private String continuationToken;
    private WmsApi wmsApi;

    /**
     * One field per product id, filled by the product details response and read by
     * buySubscription; each field stays null until that response arrives.
     */
    private ProductDetails producDetailsBasicMonth;
    private ProductDetails producDetailsPremiumYear;
    private ProductDetails producDetailsBasicYear;
    private ProductDetails producDetailsPremiumMonth;

    private BillingClient billingClient;

    /*
    This is a singleton class.
     */
    private SubscriptionProvider()
    {
    }

    /**
     * Only the first call creates the instance and resets the bound flag and both listeners. Later
     * calls keep the instance and its listeners but swap in the new activity. Connect still has to
     * be called before any billing method does work.
     */
    public static SubscriptionProvider getInstance(Activity newActivity) {
        if (_instance == null)
        {
            _instance = new SubscriptionProvider();
            mServiceIsBound = false;
            listener = null;
            listenerSkuInfo = null;
        }
        _activity = newActivity;
        return _instance;
    }

    /**
     * Each call builds a new BillingClient, with this object receiving purchase updates, and
     * starts connecting asynchronously. The refresh and the product query run only inside the
     * setup callback, after the client reports OK.
     */
    public void Connect()
    {
        Log.d(TAG, "Connect: Start");
        logGuiEvent("SubscriptionProvider - Connect");

        try {
            billingClient = BillingClient.newBuilder(_activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            //Connect billingservice
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    logGuiEvent("SubscriptionProvider - onBillingSetupFinished");

                    // Both follow-up calls check isReady, so they are issued only here, after
                    // setup succeeds. A failed setup leaves ownedSkus and the cached product
                    // details as they were.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        refreshSubscriptions();
                        getSubscriptionInfo();
                    }

                    logGuiEvent("SubscriptionProvider - onBillingSetupFinished - Responsecode: " + billingResult.toString());
                }
                @Override
                public void onBillingServiceDisconnected() {
                    logGuiEvent("SubscriptionProvider - onBillingServiceDisconnected");
                }
            });

        } catch (Exception ex)
        {
            ErrorLogger.getInstance().LogException(_activity, ex);
        }
    }


    /**
     * Called by the billing client after a billing flow. An OK result with a non-null list
     * acknowledges each purchase and refreshes. A cancel does nothing, and any other error is
     * logged only when a purchase list came with it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: Start");
        logGuiEvent("SubscriptionProvider - onPurchasesUpdated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            logGuiEvent("SubscriptionProvider - onPurchasesUpdated -> OK: " + billingResult.toString() + " - Purchases: " + purchases.toString());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else if (purchases != null) {
            // Handle any other error codes.
            logGuiEvent("SubscriptionProvider - onPurchasesUpdated -> Error: " + billingResult.toString() + " - Purchases: " + purchases.toString());
        }
    }

    /**
     * Acknowledges first and then re-queries all subscriptions, so ownedSkus and the posted server
     * copy include the new product.
     */
    void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: " + purchase.getOriginalJson());
        logGuiEvent("SubscriptionProvider - handlePurchase");

        handleNonConsumableProduct(purchase);
        refreshSubscriptions();
    }

    /**
     * Acknowledges only purchases that are in the PURCHASED state and not yet acknowledged;
     * pending purchases are left for a later update or refresh. The acknowledge call is
     * asynchronous, and its result is only logged.
     */
    void handleNonConsumableProduct(Purchase purchase) {
        Log.d(TAG, "handleNonConsumableProduct: " + purchase.getOriginalJson());
        logGuiEvent("SubscriptionProvider - handleNonConsumableProduct: " + purchase.getOriginalJson());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        logGuiEvent("SubscriptionProvider - onAcknowledgePurchaseResponse - billingResult: " + billingResult.toString());
                    }
                });
            }
        }
    }


    /**
     * Assigns the static field, so every getInstance caller shares the same listener.
     */
    public void setSubscriptionListener(SubscriptionProviderListener listener)
    {
        this.listener = listener;
    }

    public void setSkuInfoListener(SkuDetailsProviderListener listener)
    {
        this.listenerSkuInfo = listener;
    }

    /**
     * Runs only while the client is ready and connected; otherwise it just logs. The result
     * arrives later on the callback, so ownedSkus and purchaseDataList have not changed yet when
     * this method returns.
     */
    public void refreshSubscriptions() {
        try {
            Log.d(TAG, "refreshSubscriptions: Start");
            logGuiEvent("SubscriptionProvider - refreshSubscriptions");

            if (billingClient.isReady() && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                logGuiEvent("SubscriptionProvider - Connected");

                //Get in-app subscription purchases
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Reset before the size check, so an empty response still posts an empty
                        // purchase data string.
                        purchaseDataList = new ArrayList<String>();

                        logGuiEvent("SubscriptionProviderRefreshSubscriptions - billingResult: " + billingResult.toString() + " - Purchases: " + purchases.toString());

                        if (purchases.size() > 0) {
                            // addOwnedSkus only adds ids, so a response without purchases keeps
                            // the ids found earlier, and postOwnedSkus below still sends them.
                            addOwnedSkus(purchases);
                            // The whole list becomes a single entry, which postOwnedSkus later
                            // ends with a semicolon.
                            purchaseDataList.add(purchases.toString());
                            Log.d(TAG, "onQueryPurchasesResponse: Purchases: " + purchases.toString());

                            if (listener != null) {
                                listener.onDataloaded(purchases);
                                for (Purchase purchase : purchases) {
                                    handleNonConsumableProduct(purchase);
                                }
                            }
                        }

                        // Runs for empty and non-empty responses alike, so the server receives a
                        // post after every query response.
                        postOwnedSkus(ownedSkus, purchaseDataList);
                    }
                });



            } else {
                logGuiEvent("SubscriptionProvider - refreshSubscriptions - Billingservice not connected");
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(_activity, ex);
        }
    }

    /**
     * Records only the first product id of each purchase and skips ids already present. For
     * example, two purchases of wms_2016_10 leave one entry. On the first purchase the list is
     * created and that id added, after which the contains check keeps a second copy out.
     */
    private void addOwnedSkus(List<Purchase> purchases) {
        Log.d(TAG, "addOwnedSkus: Start");
        for (Purchase purchase : purchases) {

            if (ownedSkus == null)
            {
                ownedSkus = new ArrayList<>();
                ownedSkus.add(purchase.getProducts().get(0));
            }

            if (!ownedSkus.contains(purchase.getProducts().get(0))) {
                ownedSkus.add(purchase.getProducts().get(0));
            }
        }

        Log.d(TAG, "addOwnedSkus: Owned skus: " + ownedSkus.toString());
    }

    /**
     * Maps the product id to its cached ProductDetails and opens the purchase screen with that
     * product's first subscription offer. Any id other than the three matched ones falls through
     * to the premium monthly product. If the product details response has not arrived yet, the
     * cached field is null, and the resulting exception is caught and logged instead of a flow
     * being launched.
     */
    public void buySubscription(String skuName)
    {
        try {
            Log.d(TAG, "buySubscription: Start");
            logGuiEvent("SubscriptionProvider - buySubscription");

            if (billingClient.isReady() && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                ProductDetails productDetails;

                if (skuName.equals("wms_2016_10"))
                {
                    Log.d(TAG, "buySubscription: 10");
                    productDetails = producDetailsBasicMonth;
                } else if (skuName.equals("wms_2016_10_y")){
                    Log.d(TAG, "buySubscription: 10Y");
                    productDetails = producDetailsBasicYear;
                } else if (skuName.equals("wms_2016_20_y"))
                {
                    Log.d(TAG, "buySubscription: 20Y");
                    productDetails = producDetailsPremiumYear;
                } else {
                    Log.d(TAG, "buySubscription: 20");
                    productDetails = producDetailsPremiumMonth;
                }
                // Uses the token of the first offer only; subscription products need an offer
                // token in the billing flow parameters.
                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                // The outcome of the flow is reported later to onPurchasesUpdated, not returned
                // here.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                billingClient.launchBillingFlow(_activity, billingFlowParams);
            } else
            {
                // Shown instead of a flow when the client is not ready or not connected, for
                // example before Connect's setup has finished.
                Toast.makeText(_activity, _activity.getString(R.string.isgoogleplayinstalled),Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex)
        {
            ErrorLogger.getInstance().LogException(_activity, ex);
        }
    }

    /**
     * Always returns null. The product details arrive on the callback, which notifies
     * listenerSkuInfo and caches them for buySubscription. Runs only while the client is ready and
     * connected.
     */
    public ArrayList<String> getSubscriptionInfo(){
        try {
            Log.d(TAG, "getSubscriptionInfo: Start");
            logGuiEvent("SubscriptionProvider - getSubscriptionInfo");

            if (billingClient.isReady() && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {

                List<String> skuList = Arrays.asList(
                        "wms_2016_10",
                        "wms_2016_10_y",
                        "wms_2016_20",
                        "wms_2016_20_y"
                );

                // Builds one SUBS product entry per id, and all four go out in a single query.
                ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String skuName : skuList) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuName)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                // An empty response leaves the cached fields unchanged and does
                                // not call the listener. The listener runs before the fields below
                                // are set, so a buySubscription call made inside onDataloaded
                                // still sees the previous cache.
                                if (productDetailsList.size() > 0) {
                                    if (listenerSkuInfo != null) {
                                        listenerSkuInfo.onDataloaded(productDetailsList);
                                    }

                                    //Handle price information
                                    if (productDetailsList != null) {
                                        for (ProductDetails productDetails : productDetailsList)
                                        {
                                            String productId = productDetails.getProductId();
                                            String price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                                            // Each known product id fills its own field; any other
                                            // id leaves every field untouched.
                                            if (productId.equals("wms_2016_10")) {
                                                producDetailsBasicMonth = productDetails;
                                            }

                                            if (productId.equals("wms_2016_20")) {
                                                producDetailsPremiumMonth = productDetails;
                                            }

                                            if (productId.equals("wms_2016_10_y"))
                                            {
                                                producDetailsBasicYear = productDetails;
                                            }

                                            if (productId.equals("wms_2016_20_y"))
                                            {
                                                producDetailsPremiumYear = productDetails;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                );
            } else {
                logGuiEvent("SubscriptionProvider - getSubscriptionInfo - Billingservice not connected");
            }
        } catch (Exception ex)
        {
            ErrorLogger.getInstance().LogException(this._activity, ex);
        }

        return null;
    }

    /**
     * Checks in this order: null names give false. A SubscriptionFreeTrial setting that was never
     * set gives true at the final else, and a set value of true gives true. After that, the result
     * is true when any owned id is among the names, or when a name belongs to a tier whose web
     * flag is set. For example, names [wms_2016_20] with ownedSkus [wms_2016_10] and no premium
     * web flag return false.
     */
    public boolean hasSubscription(ArrayList<String> subscriptionnames) {
        Log.d(TAG, "hasSubscription: Start. subscriptionnames: " + String.valueOf(subscriptionnames));

        if (subscriptionnames == null)
            return false;

        if (SettingsProvider.getInstance(_activity).isSet("SubscriptionFreeTrial")) {
            if (SettingsProvider.getInstance(_activity).getSettingBool("SubscriptionFreeTrial", false) == true) {
                Log.d(TAG, "hasSubscription: SubscriptionFreeTrial --> return true");
                return true;
            }

            if (ownedSkus != null) {
                Log.d(TAG, "hasSubscription: Checking owned sku's. OwnedSkus: " + ownedSkus.toString() + " - subscriptionnames: " + subscriptionnames.toString());
                // disjoint is false as soon as the two lists share at least one id.
                if (!Collections.disjoint(ownedSkus, subscriptionnames)) {
                    Log.d(TAG, "hasSubscription: has subscription");
                    return true;
                }

            } else {
                Log.d(TAG, "hasSubscription: ownedSkus = null");
            }

            // Basic ids are matched only against hasBasicSubscriptionFromWeb and premium ids only
            // against the premium flag, so a list that names both tiers can pass on either flag.
            if (subscriptionnames.contains("wms_2016_10_y") || subscriptionnames.contains("wms_2016_10")) {
                if (SettingsProvider.getInstance(_activity).isSet("hasBasicSubscriptionFromWeb") && SettingsProvider.getInstance(_activity).getSettingBool("hasBasicSubscriptionFromWeb", false) == true) {
                    Log.d(TAG, "hasSubscription: has 10 subscription from web");
                    return true;
                }
            }
            if (subscriptionnames.contains("wms_2016_20_y") || subscriptionnames.contains("wms_2016_20")) {
                if (SettingsProvider.getInstance(_activity).isSet("hasPremiumSubscriptionFromWeb") && SettingsProvider.getInstance(_activity).getSettingBool("hasPremiumSubscriptionFromWeb", false) == true) {
                    Log.d(TAG, "hasSubscription: has 20 subscription from web");
                    return true;
                }
            }

            Log.d(TAG, "hasSubscription: No subscription. subscriptionnames: " + subscriptionnames.toString() + " found. Return false");
            return false;
        } else
            return true;
    }

    /**
     * True only while a trial end is stored, no owned subscription or web flag is found, and the
     * current time falls within the last fourteen days before that end. A stored 0 means no trial.
     */
    public Boolean isTrialAlmostExpired(){
        Long trialDueDate = SettingsProvider.getInstance(this._activity).getSettingLong("TrialDueDate");
        if (trialDueDate != 0){
            // Enddate is set, so trial is active

            // Check if one has a subscription, for in that case the trial period can be ignored.
            // The owned SKUs are read directly: hasSubscription also answers true for a running trial.
            if (ownedSkus != null && !Collections.disjoint(ownedSkus, Arrays.asList("wms_2016_10", "wms_2016_10_y", "wms_2016_20", "wms_2016_20_y"))) {
                return false;
            }
            // The web flags are read without the isSet check that hasSubscription uses, so a
            // missing flag falls back to false.
            if (SettingsProvider.getInstance(_activity).getSettingBool("hasBasicSubscriptionFromWeb", false)) {
                return false;
            }
            if (SettingsProvider.getInstance(this._activity).getSettingBool("hasPremiumSubscriptionFromWeb", false)) {
                return false;
            }

            // 14 * 24 * 60 * 60 is 1,209,600 seconds. For example, a due value of 2,000,000 gives
            // a window start of 790,400: now = 1,500,000 returns true, while now = 2,000,000 or
            // later returns false because both bounds are strict.
            Long trialDue2Weeks = SettingsProvider.getInstance(this._activity).getSettingLong("TrialDueDate") - 14 * 24 * 60 * 60;
            // Milliseconds divided by 1000 so the value compares in the same seconds unit as
            // TrialDueDate.
            Long now = System.currentTimeMillis() / 1000L;

            if (now < trialDueDate && now > trialDue2Weeks) {
                // Trial period is almost expired
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can change it.
     */
    public ArrayList<String> getOwnedSkus()
    {
        return ownedSkus;
    }

    public ArrayList<String> getPurchaseDataList()
    {
        return purchaseDataList;
    }

    public ArrayList<String> getSignatureList()
    {
        return signatureList;
    }

    public String getContinuationToken()
    {
        return continuationToken;
    }

    /**
     * Puts a semicolon after every element, e.g. [wms_2016_10, wms_2016_20_y] becomes
     * wms_2016_10;wms_2016_20_y; while a null or empty list becomes an empty string. Both strings
     * are then posted under the ownedskus action.
     */
    public void postOwnedSkus(ArrayList<String> ownedSkusList, ArrayList<String> purschasedatalist)
    {
        String ownedSkusString = "";
        String purchasedatalistString = "";

        if (ownedSkusList != null && !ownedSkusList.isEmpty()) {
            for (String ownedSku : ownedSkusList)
            {
                ownedSkusString = ownedSkusString + ownedSku + ";";
            }
        }

        if (purschasedatalist != null && !purschasedatalist.isEmpty()) {
            for (String purchasedata : purschasedatalist)
            {
                purchasedatalistString = purchasedatalistString + purchasedata + ";";
            }
        }

        Map<String, String> paramsPostProperties = new HashMap<String, String>();
        paramsPostProperties.put("ownedskus", ownedSkusString);
        paramsPostProperties.put("purchasedatalist", purchasedatalistString);

        // A new WmsApi is created for each post, and its completion callback ignores both the
        // response and any exception, so a failed post is neither retried nor reported here.
        this.wmsApi = new WmsApi(this._activity);
        this.wmsApi.setOnActionComplededListener(new IActionCompleted() {
            @Override
            public void onActionCompleted(Exception excception, String response) {
            }
        });
        this.wmsApi.post("ownedskus", paramsPostProperties);
    }

    /**
     * Each message runs LogGuiEvent on its own new thread, and the method returns at once, so
     * messages from one sequence of calls may be handled out of order.
     */
    public void logGuiEvent(String message)
    {
        LogGuiEvent logGuiEvent = new LogGuiEvent(_activity, message);
        Thread logGuiEventThread = new Thread(logGuiEvent);
        logGuiEventThread.start();
    }

    /**
     * Clears both static listeners, after which refresh responses neither notify nor acknowledge.
     * Unbinds mServiceConn only when mServiceIsBound is true, and logs any exception instead of
     * throwing it.
     */
    public void onDestroy()
    {
        try {
            listener = null;
            listenerSkuInfo = null;

            Log.i(TAG, mServiceConn == null ? "mServiceConn = null" : "mServiceConn != null");
            Log.i(TAG, mServiceIsBound == true ? "mServiceBinded = true" : "mServiceBinded = false");

            if (mServiceIsBound) {
                _activity.getApplicationContext().unbindService(mServiceConn);
                mServiceConn = null;
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this._activity, ex);
        }
    }


}
