/*
 * Supplies the behaviour shared by the warehouse screens: an uncaught-exception hook, the
 * navigation drawer and its header, up navigation that finishes the screen, event logging,
 * subscription gates, and App Indexing start and end calls. onCreate installs the hook and builds
 * the indexing client, which onStart connects and onStop disconnects. onResume wires the drawer
 * and header each time the screen returns, so a subclass must have set a layout containing the
 * drawer, toolbar and navigation view by then. Drawer items open another screen and finish this
 * one, except import, which opens a browser link carrying an MD5 hash.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the drawer item listener, so onResume can register the screen itself as the
 * navigation view's listener.
 */
public class InventoryManagementBaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Inflated once, on the first resume, and reused on every later resume.
     */
    private View headerView;
    private NavigationView navigationView;
    /**
     * Replaced by each logGuiEvent call.
     */
    private WmsApi wmsApi;
    /**
     * Created in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;
    /** The handler the process had before any screen set its own; each screen's handler hands on to it. */
    static Thread.UncaughtExceptionHandler processHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process-wide handler: set again by every screen that is created, and the last one set
        // wins. It logs, then hands on to the process's own handler, which ends the process.
        if (processHandler == null) processHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Throwables that are not Exceptions, such as errors, are wrapped so the logger,
                // which takes an Exception, can record them.
                ErrorLogger.getInstance().LogException(getParent(), ex instanceof Exception ? (Exception) ex : new Exception(ex));
                if (processHandler != null) processHandler.uncaughtException(thread, ex);
            }
        });

        // Built here but connected only in onStart, which the activity lifecycle runs after
        // onCreate.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    protected void onResume() {
        super.onResume();

        // These lookups return null if the subclass layout lacks these ids, and the calls that
        // follow then throw.
        DrawerLayout drawerl = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerl, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerl.setDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setSideNavigationHeader();

        if (getSupportActionBar() != null) {
            // With an action bar present, the drawer icon is replaced by the up arrow, and a click
            // on it finishes the screen instead of opening the drawer.
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow and the home menu item both end the screen, returning to whatever
        // activity lies below it in the back stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a connection-error toast and logs the exception. If showing the toast fails, the
     * original exception is still logged, not the toast failure.
     */
    public void handleApiError(Exception ex) {
        try {
            Toast.makeText(this, getString(R.string.connectionerror), Toast.LENGTH_LONG).show();
            ErrorLogger.getInstance().LogException(this, ex);
        } catch (Exception loggingEx) {
            ErrorLogger.getInstance().LogException(this, ex);

        }
    }

    /**
     * Posts a "logevent" with the screen's class name and the device time in whole seconds; for
     * example, 1700000000999 ms becomes "1700000000". The value key is sent only for non-empty
     * data, and data must not be null. No listener is set, so the reply is not handled here.
     */
    public void logGuiEvent(String data) {
        Long tsLong = System.currentTimeMillis() / 1000;
        Map<String, String> parameters = new HashMap<>();

        parameters.put("name", this.getClass().getSimpleName());
        parameters.put("devicetime", tsLong.toString());
        if (!data.equalsIgnoreCase("")) {
            parameters.put("value", data);
        }

        wmsApi = new WmsApi(this);
        wmsApi.post("logevent", parameters);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_in) {
            Intent intent = new Intent(this, InActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_out) {
            Intent intent = new Intent(this, OutActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_move) {
            Intent intent = new Intent(this, MoveActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_information) {
            Intent intent = new Intent(this, InformationActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_transactions) {
            Intent intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_inventory) {
            // Choosing inventory while on the inventory screen starts a fresh copy and finishes
            // the current one.
            Intent intent = new Intent(this, InventoryActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_location) {
            Intent intent = new Intent(this, LocationEditActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_product) {
            Intent intent = new Intent(this, ProductSelectActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_replenishment) {
            Intent intent = new Intent(this, ReplenishmentActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_count) {
            Intent intent = new Intent(this, CountActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_analyze) {
            Intent intent = new Intent(this, AnalyzemenuActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_import) {

            try {
                String androidId;
                // Import keeps this screen open and sends the user to a web page. The link carries
                // the device's Android id, the company code, an MD5 hex of the company code
                // followed by a fixed string, and the action name.
                androidId = Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inventory-app.example/app/import.php?devicecode=" + androidId + "&companycode=" + SettingsProvider.getInstance(this).getCompanyCode() + "&code=" + md5(SettingsProvider.getInstance(this).getCompanyCode() + "IMPORT_SECRET_PLACEHOLDER") + "&action=transactions"));
                // resolveActivity checks that some app can open the link, since startActivity
                // throws when none can.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(this, getString(R.string.nobrowserintent), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ErrorLogger.getInstance().LogException(this, ex);
            }

        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(this, ShareActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_subscription) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);


        return true;
    }

    /**
     * inflateHeaderView adds a new header on each call, so the null check stops repeated resumes
     * from stacking headers.
     */
    public void setSideNavigationHeader() {
        if (headerView == null) {
            headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        }
        TextView txtleftmenuCompanyName = (TextView) headerView.findViewById(R.id.leftmenuCompanyName);

        // A missing company name or user name falls back to a string resource. Each setting is
        // read twice: once for the check and once for the text.
        if (SettingsProvider.getInstance(this).getSettingString("companyName") == null) {
            txtleftmenuCompanyName.setText(getString(R.string.app_name));
        } else {
            txtleftmenuCompanyName.setText(SettingsProvider.getInstance(this).getSettingString("companyName"));
        }

        TextView txtleftmenuUserName = (TextView) headerView.findViewById(R.id.leftmenuUserName);
        if (SettingsProvider.getInstance(this).getSettingString("userName") == null) {
            txtleftmenuUserName.setText(getString(R.string.jaltetor));
        } else {
            txtleftmenuUserName.setText(SettingsProvider.getInstance(this).getSettingString("userName"));
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, which
     * is 32 characters for the 16 digest bytes. It returns an empty string if the MD5 algorithm is
     * unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into its unsigned value before
                // conversion, so byte -1 becomes 255 and gives "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);

                // Pads single-digit values to keep two characters per byte; for example, 0x0A
                // gives "a", which becomes "0a".
                while (h.length() < 2) {
                    h = "0" + h;
                }

                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Redirects to the subscription screen and finishes this one unless the free-trial flag or
     * either paid flag is set. The free-trial flag defaults to true, so a device without that
     * setting passes.
     */
    public void subscription10Required() {
        if (!SettingsProvider.getInstance(this).getSettingBool("SubscriptionFreeTrial", true)
                && !SettingsProvider.getInstance(this).getSettingBool("Subscription_20", false)
                && !SettingsProvider.getInstance(this).getSettingBool("Subscription_10", false)
                ) {
            Toast.makeText(getApplicationContext(), getString(R.string.pleaseupgrade), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(InventoryManagementBaseActivity.this, SubscriptionActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A stricter gate: only the free-trial flag or the 20 flag passes, so a device holding only
     * the 10 flag is redirected.
     */
    public void subscription20Required() {
        if (!SettingsProvider.getInstance(this).getSettingBool("SubscriptionFreeTrial", true)
                && !SettingsProvider.getInstance(this).getSettingBool("Subscription_20", false)) {
            Toast.makeText(getApplicationContext(), getString(R.string.pleaseupgradesilver), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(InventoryManagementBaseActivity.this, SubscriptionActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects the client before starting the view action. onStop ends an action with the same
        // title and URIs before it disconnects, so the start and end calls stay paired.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "InventoryManagementBase Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.jaltetor.warehousemanagement/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "InventoryManagementBase Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.jaltetor.warehousemanagement/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
