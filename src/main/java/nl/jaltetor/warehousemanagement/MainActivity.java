/*
 * Shows the start screen and, on every resume, asks the server for the company's subscription
 * status. The answer comes back on the main thread through WmsApi's listener. A failure goes to
 * handleApiError. A success goes to processSubscriptionStatus, which stores the trial and web
 * flags in SettingsProvider. It then derives the two tier flags from SubscriptionProvider, once
 * right away and again whenever the store reports its purchases. Each click handler only starts
 * one screen.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Start screen: opens the main flows and the screens nothing else opens, and on every resume loads the trial and
 * subscription state that the other screens' checks read.
 */
public class MainActivity extends InventoryManagementBaseActivity {
    /**
     * Also serves as the analytics screen name in onCreate.
     */
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // No support action bar, so the toolbar keeps the drawer toggle instead of an up arrow.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
            toolbar.setTitle(R.string.app_name);

            // AnalyticsApplication creates the tracker once and shares it, so the screen name must
            // be set before send for this screen view to carry it.
            Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker();
            t.setScreenName(TAG);
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.ScreenViewBuilder().build());
            logGuiEvent("");
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new WmsApi is made on each resume, so every return to this screen fetches fresh
            // status. The empty map means only action, devicecode and companycode are sent.
            WmsApi wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String result) {
                    // Runs on the main thread, because WmsApi posts its callback through a
                    // main-looper Handler.
                    if (exception != null) {
                        handleApiError(exception);
                    } else {
                        processSubscriptionStatus(result);
                    }
                }
            });
            wmsApi.post("subscriptionstatus", new HashMap<String, String>());
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Stores the company's trial and web subscriptions, then lets the store's purchases set the tiers.
     */
    private void processSubscriptionStatus(String result) {
        try {
            ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
            // A non-ok answer only shows its message, and the stored settings keep their earlier
            // values.
            if (!responseEvaluater.IsResponseSuccesfull()) {
                responseEvaluater.DisplayMessage();
                return;
            }
            // getBoolean and getLong throw when a key is missing or has the wrong type. The catch
            // then logs the error, and any keys already stored above keep their new values.
            JSONObject status = new JSONObject(result);
            final SettingsProvider sp = SettingsProvider.getInstance(this);
            sp.setSettingBool("SubscriptionFreeTrial", status.getBoolean("freetrial"));
            sp.setSettingLong("TrialDueDate", status.getLong("trialduedate"));
            sp.setSettingBool("hasBasicSubscriptionFromWeb", status.getBoolean("hasbasicsubscription"));
            sp.setSettingBool("hasPremiumSubscriptionFromWeb", status.getBoolean("haspremiumsubscription"));

            final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(this);
            // Set before Connect, so that purchases reported once Connect starts loading still
            // reach storeTiers.
            subscriptionProvider.setSubscriptionListener(new SubscriptionProvider.SubscriptionProviderListener() {
                @Override
                public void onDataloaded(List purchases) {
                    storeTiers(subscriptionProvider);
                }
            });
            subscriptionProvider.Connect();
            // The listener only hears of store purchases, so the trial and web subscriptions are stored here too.
            storeTiers(subscriptionProvider);

            if (subscriptionProvider.isTrialAlmostExpired()) {
                // TrialDueDate is kept in seconds, hence the factor 1000 to get Date's
                // milliseconds; for example, 1000 becomes 1000000 ms.
                Date trialDueDate = new Date(sp.getSettingLong("TrialDueDate") * 1000);
                Toast.makeText(this, getString(R.string.trialduedate) + " " + DateFormat.getDateInstance().format(trialDueDate), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Writes Subscription_10 and Subscription_20, each from hasSubscription over that tier's two
     * SKUs. Both values are overwritten on every call.
     */
    private void storeTiers(SubscriptionProvider subscriptionProvider) {
        SettingsProvider sp = SettingsProvider.getInstance(this);
        sp.setSettingBool("Subscription_10", subscriptionProvider.hasSubscription(new ArrayList<>(Arrays.asList("wms_2016_10", "wms_2016_10_y"))));
        sp.setSettingBool("Subscription_20", subscriptionProvider.hasSubscription(new ArrayList<>(Arrays.asList("wms_2016_20", "wms_2016_20_y"))));
    }

    /**
     * Each handler is public, returns void and takes a View, which is the form an android:onClick
     * attribute needs.
     */
    public void onInClick(View v) {
        startActivity(new Intent(this, InActivity.class));
    }

    public void onOutClick(View v) {
        startActivity(new Intent(this, OutActivity.class));
    }

    public void onMoveClick(View v) {
        startActivity(new Intent(this, MoveActivity.class));
    }

    public void onInformationClick(View v) {
        startActivity(new Intent(this, InformationActivity.class));
    }

    public void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onAboutClick(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onWebClick(View v) {
        startActivity(new Intent(this, WebActivity.class));
    }
}
