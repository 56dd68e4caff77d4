/*
 * Logs the user into a web session by scanning a barcode whose JSON holds the keys "s", "i" and
 * "c", which are posted to the "loginbarcode" endpoint. The "useDm7BarcodeLib" setting, true by
 * default, chooses between BarcodeScannerActivity, launched with request code 0, and the
 * IntentIntegrator scanner. onActivityResult reads the same setting to decide how to parse the
 * result, so it has to be unchanged between launch and result. onResume connects the
 * SubscriptionProvider with an empty listener, onDestroy releases it, and the share button sends a
 * fixed login link as text.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebActivity extends InventoryManagementBaseActivity
{
    private static final String TAG = "WebActivity";
    private Tracker mTracker;
    /**
     * Fetched again on every onResume and released in onDestroy.
     */
    private SubscriptionProvider subscriptionProvider;
    private WmsApi _wmsApi;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_web );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        toolbar.setBackgroundColor( Color.parseColor( "#FF0090E3" ) );
        setSupportActionBar( toolbar );

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName( "In" );
        mTracker.enableAdvertisingIdCollection( true );
        mTracker.send( new HitBuilders.ScreenViewBuilder().build() );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        subscriptionProvider = SubscriptionProvider.getInstance( this );
        // The listener is replaced on every resume; data it reports is ignored here.
        subscriptionProvider.setSubscriptionListener( new SubscriptionProvider.SubscriptionProviderListener()
        {
            @Override
            public void onDataloaded( List result )
            {
            }
        } );

        subscriptionProvider.Connect();
    }

    public void onOpenBarcodeScannerClick( View view )
    {
        try
        {
            // Without camera permission nothing is launched; a grant delivered to
            // onRequestPermissionsResult calls this method again.
            if ( PermissionManager.hasCameraPermission( this ) )
            {
                // -- use dm7 barcodescanner or google's scanner, retreived from settings
                boolean useDm7     = SettingsProvider.getInstance( this ).getSettingBool( "useDm7BarcodeLib", true );
                if ( useDm7 )
                {
                    Intent barcodeScanner = new Intent( this, BarcodeScannerActivity.class);
                    // Request code 0 must match the check in onActivityResult.
                    startActivityForResult( barcodeScanner, 0 );
                }
                else
                {
                    new IntentIntegrator(this).initiateScan();
                }
            }
        } catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }

    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            // camera permission request
            case 103:
            {
                // grantResults can be empty when the request is interrupted, which is treated as a
                // denial.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // The view argument is not used, so passing null is allowed.
                    onOpenBarcodeScannerClick( null );
                }
                else
                {
                    Toast.makeText( this, getText( R.string.campermissionbarcode ), Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        try
        {
            // -- use dm7 barcodescanner or google's scanner, retreived from settings
            boolean useDm7     = SettingsProvider.getInstance( this ).getSettingBool( "useDm7BarcodeLib", true );

            if ( useDm7 )
            {
                if ( requestCode == 0 )
                {
                    if ( resultCode == RESULT_OK )
                    {
                        // The scanner activity returns the barcode text in the "SCAN_RESULT"
                        // extra.
                        String barcode = intent.getStringExtra( "SCAN_RESULT" );
                        authenticateWithBarcode( barcode );
                        Log.d( TAG, "contents scan received" );
                    }
                    else if ( resultCode == RESULT_CANCELED )
                    {
                        Log.d( TAG, "RESULT_CANCELED");
                        // A cancelled scan is reported to the user the same way as an unreadable
                        // code.
                        showUnreadableBarcode();
                    }
                }

            }
            else
            {
                // parseActivityResult returns null when this result does not belong to the
                // integrator's scan.
                IntentResult scanResult = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );

                if ( scanResult != null )
                {
                    String barcode = scanResult.getContents();

                    // A missing format or missing contents means the scan produced no code.
                    if ( scanResult.getFormatName() == null || barcode == null )
                    {
                        showUnreadableBarcode();
                        return;
                    }

                    authenticateWithBarcode( barcode );
                }
                else
                {
                    showUnreadableBarcode();
                }

            }
        }
        catch ( Exception ex ) { ErrorLogger.getInstance().LogException( this, ex ); }
    }

    public void showUnreadableBarcode()
    {
        try
        {
            // Records an analytics event for every failed scan before showing the toast.
            mTracker.send( new HitBuilders.EventBuilder().setCategory( "Scan" ).setAction( "No code" ).build() );
            Toast.makeText( getApplicationContext(), getString( R.string.novalidbarcode ),Toast.LENGTH_LONG ).show();

        } catch ( Exception ex ) { ErrorLogger.getInstance().LogException( this, ex ); }
    }

    /**
     * Authenticate using data in barcode
     *
     * @param barcode scanned JSON content with session, ip and code
     */
    private void authenticateWithBarcode( String barcode )
    {
        try
        {
            if ( barcode != null && ! barcode.isEmpty() )
            {
                // Contents that are not JSON throw here; the catch only logs them, so the user
                // sees no toast.
                JSONObject jData = new JSONObject( barcode );

                // All three keys are required; if any one is missing, the code is treated as
                // unreadable.
                if ( jData.has( "i" ) && jData.has( "c" ) && jData.has( "s" ) )
                {
                    String sessionId          = jData.getString( "s" );
                    String incomingip         = jData.getString( "i" );
                    String code               = jData.getString( "c" );

                    Map<String, String> postParams = new HashMap<>();
                    postParams.put( "session", sessionId );
                    postParams.put( "ip", incomingip );
                    postParams.put( "code", code );

                    _wmsApi = new WmsApi( this );
                    _wmsApi.setOnActionComplededListener( new IActionCompleted()
                    {
                        @Override
                        public void onActionCompleted( Exception error, String result )
                        {
                            // On success only a toast is shown; the response body is not examined.
                            if ( error != null )
                            {
                                handleApiError( error );
                            }
                            else
                            {
                                Toast.makeText( getApplicationContext(), getText( R.string.barcodescanned ), Toast.LENGTH_LONG ).show();
                            }
                        }
                    } );

                    _wmsApi.post( "loginbarcode", postParams );

                }
                else
                {
                    showUnreadableBarcode();
                }
            }
            else
            {
                showUnreadableBarcode();
            }
        }
        catch ( Exception ex ) { ErrorLogger.getInstance().LogException( this, ex ); }
    }

    public void btnShareClick( View view )
    {
        try
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction( Intent.ACTION_SEND );
            sendIntent.setType( "text/plain" );
            // Shares a fixed login link as plain text, whatever state the screen is in.
            sendIntent.putExtra( Intent.EXTRA_TEXT, "https://www.stockportal.example/app/login.php" );
            startActivity(Intent.createChooser(sendIntent, getString( R.string.share ) ) );
        } catch ( Exception ex ) { ErrorLogger.getInstance().LogException( this, ex ); }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The provider is null when the activity is destroyed before its first onResume.
        if ( subscriptionProvider != null )
            subscriptionProvider.onDestroy();
    }
}
