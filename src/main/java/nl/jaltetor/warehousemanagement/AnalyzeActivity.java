/*
 * Displays a server-rendered chart in a WebView. The activity requires "title" and "action"
 * extras, and it finishes at once if the intent, either extra or the bundle is missing. It posts a
 * form body with the device's Android ID, the company code from SettingsProvider, a fixed user
 * agent and the action to the graph page. A progress dialog covers loading until a page finishes,
 * and load errors appear in an alert. The screen view and the GUI event are both tagged with the
 * action.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyzeActivity extends InventoryManagementBaseActivity {
    private static final String TAG = "AnalyzeActivity";
    /**
     * Created in onCreate before the load starts and dismissed by the WebView client.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        try {
            super.onCreate ( savedInstanceState );
            setContentView ( R.layout.activity_analyze );
            Toolbar toolbar = ( Toolbar ) findViewById ( R.id.toolbar );
            toolbar.setBackgroundColor ( Color.parseColor ( "#FF0090E3" ) );
            setSupportActionBar ( toolbar );
            if ( getSupportActionBar ( ) != null ) {
                getSupportActionBar ( ).setDisplayHomeAsUpEnabled ( true );
            }
            subscription20Required ( );
            WebView webView = ( WebView ) this.findViewById ( R.id.webView );
            // JavaScript is enabled for the loaded chart page.
            webView.getSettings ( ).setJavaScriptEnabled ( true );
            webView.setScrollBarStyle ( View.SCROLLBARS_OUTSIDE_OVERLAY );
            progressBar = ProgressDialog.show ( this, this.getString ( R.string.analyze ), this.getString ( R.string.loading ) );
            webView.setWebViewClient ( new WebViewClient( ) {
                @Override
                public boolean shouldOverrideUrlLoading ( WebView view, String url ) {
                    // Loading the URL in the same view and returning true keeps link navigation
                    // inside this WebView rather than handing it to another app.
                    view.loadUrl ( url );
                    return true;
                }

                @Override
                public void onPageFinished ( WebView view, String url ) {
                    // onPageFinished can fire more than once, e.g. after in-view navigation. The
                    // isShowing check makes the dismiss happen only once.
                    if ( progressBar.isShowing ( ) ) {
                        progressBar.dismiss ( );
                    }
                }

                @Override
                public void onReceivedError ( WebView webView, int errorCode, String description, String failingUrl ) {
                    Log.e ( TAG, getString ( R.string.error ) + ": " + description );
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder ( AnalyzeActivity.this );
                    alertDialog.setTitle ( getString ( R.string.error ) )
                            .setMessage ( description )
                            .setCancelable ( false )
                            .setNegativeButton ( "Close", new DialogInterface.OnClickListener( ) {
                                @Override
                                public void onClick ( DialogInterface dialog, int which ) {
                                    dialog.cancel ( );
                                }
                            } );
                    alertDialog.create ( ).show ( );
                }
            } );
            //Receive the parent intent
            Intent intent = getIntent ( );
            if ( intent == null ) {
                finish ( );
                return;
            }
            // Both keys must exist. The defaults in getString below apply only if a stored value
            // is null.
            if ( !intent.hasExtra ( "title" ) || !intent.hasExtra ( "action" ) ) {
                finish ( );
                return;
            }

            Bundle extras = intent.getExtras ( );
            if ( extras == null ) {
                finish ( );
                return;
            }
            this.setTitle ( extras.getString ( "title", this.getString ( R.string.analyze ) ) );
            String strURL = "https://stockapp.example/app/graph.php";
            String action = extras.getString ( "action", "transactionsperday" );
            // Built as an application/x-www-form-urlencoded body, e.g.
            // "devicecode=<id>&companycode=<code>&useragent=IndustrialITWMSApp&action=statistics".
            String postData = "";
            //add devicecode, companycode and useragent
            postData += "devicecode=" + Settings.Secure.getString ( this.getContentResolver ( ), Settings.Secure.ANDROID_ID );
            postData += "&companycode=" + SettingsProvider.getInstance ( this ).getCompanyCode ( );
            postData += "&useragent=IndustrialITWMSApp";
            postData += "&action=" + action;
            // postUrl sends a POST with these bytes. getBytes with a charset name can throw
            // UnsupportedEncodingException, which the outer catch logs.
            webView.postUrl ( strURL, postData.getBytes ( "UTF-8" ) );
            //get our global Tracker object
            Tracker t = ( ( AnalyticsApplication ) getApplication ( ) ).getDefaultTracker ( );
            // For example, "AnalyzeActivity - stockvalue", so each report is counted separately.
            t.setScreenName ( "AnalyzeActivity" + " - " + action );
            t.enableAdvertisingIdCollection ( true );
            t.send ( new HitBuilders.ScreenViewBuilder ( ).build ( ) );
            logGuiEvent ( action );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }
}
