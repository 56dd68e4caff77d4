/*
 * Lets the user open server-side exports of company data in an external browser. On creation it
 * sets up the toolbar, calls the inherited subscription20Required check and records a screen view
 * with the application's shared analytics tracker. Each public click handler builds the same query
 * from the device's ANDROID_ID, the stored company code and a hash derived from that code. The
 * handlers differ only in the action value and the logged event label, and each fires an
 * ACTION_VIEW intent. The progress bar is shown before the URL is built and hidden on both the
 * normal and the exception path.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ShareActivity extends InventoryManagementBaseActivity {
    /**
     * Set once in onCreate from the application's default tracker.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#FFFF6600"));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns a nullable ActionBar, so the up button is enabled only when
        // one is attached.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        subscription20Required();

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Share");
        // Advertising-id collection is switched on before the screen view is sent, so that hit
        // already carries it.
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The screen opening is logged with an empty label; each click handler logs its own label
        // after a successful start.
        logGuiEvent("");
    }

    /**
     * The bar is looked up on each call rather than cached in a field, so it works from any
     * handler after setContentView.
     */
    public void showProgressBar(){
        ProgressBar pgbTransactiondata = findViewById(R.id.pgbShare);
        pgbTransactiondata.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        ProgressBar pgbTransactiondata = findViewById(R.id.pgbShare);
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
        // toggles.
        pgbTransactiondata.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the transactions export. The URL carries devicecode, companycode, code and action;
     * e.g. company code C1 yields companycode=C1, code set to md5 of C1 plus the fixed suffix, and
     * action=transactions.
     */
    public void onTransactionsClick(View v){
        try {
            showProgressBar();

            // devicecode is the Settings.Secure ANDROID_ID string, read from the content resolver
            // on every click.
            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            // The code value is derived by md5() from the company code followed by a fixed suffix,
            // so it changes whenever the stored company code changes.
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=transactions";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI;
            // checking first avoids the ActivityNotFoundException startActivity would throw and
            // shows the nobrowserintent toast instead.
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            // The bar is hidden as soon as startActivity returns; the browser fetches the export
            // on its own, so nothing here waits for the download.
            hideProgressBar();

            // Reached only when nothing above threw, so failed attempts are not logged as GUI
            // events.
            logGuiEvent("Transactions");
        }
        catch (Exception e){
            // Any failure, e.g. from SettingsProvider or md5, is logged and the bar is hidden so
            // it does not stay on screen.
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }

    }

    /**
     * Same flow as onTransactionsClick with action=inventory and the event label Inventory.
     */
    public void onInventoryClick(View v){
        try{
            showProgressBar();

            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=inventory";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            hideProgressBar();

            logGuiEvent("Inventory");
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }

    /**
     * Same flow with action=productinventoryexport; the logged label is Inventory on location, so
     * action value and label are worded differently.
     */
    public void onInventoryOnLocationClick(View v){
        try{
            showProgressBar();

            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=productinventoryexport";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            hideProgressBar();

            logGuiEvent("Inventory on location");
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }

    /**
     * Same flow with action=products and the event label Products.
     */
    public void onProductsClick(View v){
        try{
            showProgressBar();

            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=products";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            hideProgressBar();

            logGuiEvent("Products");
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }

    /**
     * Same flow; the action value sent is countings while the logged label is Counts.
     */
    public void onCountsClick(View v){
        try{
            showProgressBar();

            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=countings";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            hideProgressBar();

            logGuiEvent("Counts");
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }

    /**
     * Same flow with action=locations and the event label Locations.
     */
    public void onLocationsClick(View v){
        try{
            showProgressBar();

            String url = "https://exports.example/app/export.php?devicecode=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            url += "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode();
            String passwordMd5 = md5(SettingsProvider.getInstance(this).getCompanyCode() + "YOUR_SECRET_SALT");
            url += "&code=" + passwordMd5;
            url += "&action=locations";

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, this.getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
            }

            hideProgressBar();

            logGuiEvent("Locations");
        }
        catch (Exception e){
            ErrorLogger.getInstance().LogException(this, e);
            hideProgressBar();
        }
    }
}
