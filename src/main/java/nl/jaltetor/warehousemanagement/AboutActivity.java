/*
 * Shows the app's version and build number and offers buttons that open a website, a store
 * listing, an email chooser, two social pages and a test screen. On creation it records a screen
 * view through the application's analytics tracker and posts a "logevent" request through WmsApi.
 * Tapping the content view switches between a fullscreen and a normal state. Each switch runs in
 * two phases on one shared Handler: the first phase runs at once and the second runs
 * UI_ANIMATION_DELAY ms later. Each switch cancels the other direction's pending second phase, so
 * the last tap wins. An initial hide is scheduled 100 ms after creation, and failures in the
 * handlers go to ErrorLogger.
 */
package nl.jaltetor.warehousemanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {
    /**
     * Replaced with a new instance on every logGuiEvent call.
     */
    private WmsApi wmsApi;
    /**
     * Milliseconds between the first and second phase of hide() and show().
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Second phase of hide(), posted by hide() after the action bar is already gone. Immersive
     * sticky with hidden navigation lets the bars reappear briefly on a swipe without leaving
     * fullscreen.
     */
    private final Runnable mHidePart2Runnable = new Runnable( ) {
        @SuppressLint ( "InlinedApi" )
        @Override
        public void run( ) {
            // Delayed removal of status and navigation bar
            mContentView.setSystemUiVisibility ( View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    };
    /**
     * Assigned in onCreate. The runnables and show() dereference it, so they must only run after
     * onCreate has set it.
     */
    private View mContentView;
    /**
     * Second phase of show(). The action bar comes back only after the system bars were restored,
     * and only if the activity has one.
     */
    private final Runnable mShowPart2Runnable = new Runnable( ) {
        @Override
        public void run( ) {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar ( );
            if ( actionBar != null ) {
                actionBar.show ( );
            }
        }
    };
    /**
     * Decides what toggle() does next: true after onCreate and show(), false after hide().
     */
    private boolean mVisible;
    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * activity. All three runnables are posted here, which is why removeCallbacks can cancel one
     * direction from the other.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable( ) {
        @Override
        public void run( ) {
            hide ( );
        }
    };

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        try {

            super.onCreate ( savedInstanceState );

            setContentView ( R.layout.activity_about );

            // Starts as visible, so the first tap hides.
            mVisible = true;
            mContentView = findViewById ( R.id.fullscreen_content );
            TextView version = ( TextView ) findViewById ( R.id.version );
            //get our global Tracker object
            Tracker t = ( ( AnalyticsApplication ) getApplication ( ) ).getDefaultTracker ( );
            t.setScreenName ( "About" );
            t.enableAdvertisingIdCollection ( true );
            t.send ( new HitBuilders.ScreenViewBuilder ( ).build ( ) );
            PackageManager manager = this.getPackageManager ( );
            PackageInfo info = manager.getPackageInfo ( this.getPackageName ( ), 0 );
            // Builds "<version label>: <versionName> <build label>: <versionCode>", e.g. "…: 2.1
            // …: 15". getPackageInfo can throw NameNotFoundException, which the catch below only
            // prints.
            version.setText ( this.getString ( R.string.version ) + ": " + info.versionName + " " + this.getString ( R.string.build ) + ": " + info.versionCode );
            // Set up the user interaction to manually show or hide the system UI.
            mContentView.setOnClickListener ( new View.OnClickListener( ) {
                @Override
                public void onClick ( View view ) {
                    toggle ( );
                }
            } );

            // An empty value means the request carries no "value" parameter.
            logGuiEvent ( "" );
        } catch ( Exception ee ) {

            // Any failure only prints here. Steps after the failing one, such as attaching the tap
            // listener, are skipped, and the activity stays open.
            ee.printStackTrace ( );
        }
    }

    /**
     * resolveActivity is checked first because startActivity throws when no app can handle
     * ACTION_VIEW. In that case a toast is shown instead.
     */
    public void openSite ( View v ) {
        try {
            Intent intent = new Intent ( Intent.ACTION_VIEW );
            intent.setData ( Uri.parse ( "https://www.stockapp.example" ) );
            if ( intent.resolveActivity ( getPackageManager ( ) ) != null ) {
                startActivity ( intent );
            } else {
                Toast.makeText ( this, this.getString ( R.string.nobrowserintent ), Toast.LENGTH_LONG ).show ( );
            }
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Same pattern as openSite, pointed at the app's store listing.
     */
    public void onRateClick ( View v ) {
        try {
            Intent intent = new Intent ( Intent.ACTION_VIEW );
            intent.setData ( Uri.parse ( "https://play.google.com/store/apps/details?id=nl.jaltetor.warehousemanagement" ) );
            if ( intent.resolveActivity ( getPackageManager ( ) ) != null ) {
                startActivity ( intent );
            } else {
                Toast.makeText ( this, this.getString ( R.string.nobrowserintent ), Toast.LENGTH_LONG ).show ( );
            }
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    @Override
    protected void onPostCreate ( Bundle savedInstanceState ) {
        super.onPostCreate ( savedInstanceState );

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide ( 100 );
    }


    /**
     * Called from the content view's tap listener.
     */
    private void toggle ( ) {
        if ( mVisible ) {
            hide ( );
        } else {
            show ( );
        }
    }

    /**
     * Hides the action bar immediately, then cancels a pending show second phase so it cannot
     * bring the bar back after this hide. The system bars are removed UI_ANIMATION_DELAY ms later.
     */
    private void hide ( ) {
        try {

            // Hide UI first
            ActionBar actionBar = getSupportActionBar ( );
            if ( actionBar != null ) {
                actionBar.hide ( );
            }
            mVisible = false;

            // Schedule a runnable to remove the status and navigation bar after a delay
            mHideHandler.removeCallbacks ( mShowPart2Runnable );
            mHideHandler.postDelayed ( mHidePart2Runnable, UI_ANIMATION_DELAY );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Restores the system bars right away while keeping the layout flags, so content does not
     * jump. The action bar returns after the delay, and any pending hide second phase is cancelled
     * first.
     */
    @SuppressLint ( "InlinedApi" )
    private void show ( ) {
        try {

            // Show the system bar
            mContentView.setSystemUiVisibility ( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION );
            mVisible = true;

            // Schedule a runnable to display UI elements after a delay
            mHideHandler.removeCallbacks ( mHidePart2Runnable );
            mHideHandler.postDelayed ( mShowPart2Runnable, UI_ANIMATION_DELAY );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide ( int delayMillis ) {
        try {

            mHideHandler.removeCallbacks ( mHideRunnable );
            mHideHandler.postDelayed ( mHideRunnable, delayMillis );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. There is no
     * resolveActivity check, so a missing handler ends in the catch and is logged.
     */
    public void onSupportClick ( View v ) {
        try {
            Intent msg = new Intent ( Intent.ACTION_SENDTO, Uri.parse ( "mailto:support@stockapp.example" ) );
            msg.putExtra ( Intent.EXTRA_SUBJECT, "Inventory management support" );
            msg.putExtra ( Intent.EXTRA_TEXT, "" );
            startActivity ( Intent.createChooser ( msg, "Chooser Title" ) );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Unlike openSite, no resolveActivity check is done. ActivityNotFoundException is caught and
     * logged.
     */
    public void onFbClick ( View v ) {
        try {
            Intent intent = new Intent ( Intent.ACTION_VIEW );
            intent.setData ( Uri.parse ( "https://www.facebook.com/stockapp/" ) );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    public void onTwitterClick ( View v ) {
        try {
            Intent intent = new Intent ( Intent.ACTION_VIEW );
            intent.setData ( Uri.parse ( "https://twitter.com/StockApp" ) );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Opens TestActivity on top of this screen.
     */
    public void onTestClick ( View v ) {
        try {
            startActivity ( new Intent ( this, TestActivity.class ) );

        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Posts a GUI event through WmsApi. The timestamp is in whole seconds, e.g. 12345678 ms
     * becomes "12345". "name" is the runtime simple class name, so subclasses report their own
     * name.
     */
    public void logGuiEvent ( String value ) {
        Long tsLong = System.currentTimeMillis ( ) / 1000;
        String ts = tsLong.toString ( );
        //Send the request to cloud
        Map<String, String> params = new HashMap<> ( );
        params.put ( "name", getClass ( ).getSimpleName ( ) );
        params.put ( "devicetime", ts );
        // value must be non-null, since it is dereferenced here. Only a non-empty value is sent.
        if ( !value.equalsIgnoreCase ( "" ) ) {
            params.put ( "value", value );
        }
        wmsApi = new WmsApi ( this );
        wmsApi.post ( "logevent", params );
    }
}
