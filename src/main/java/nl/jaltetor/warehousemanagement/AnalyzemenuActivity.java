/*
 * A menu of analysis reports. Each button handler starts AnalyzeActivity with the two extras it
 * requires: "action", a fixed key that ends up in the chart request body, and "title", copied from
 * the tapped button's text so the chart screen is titled like the button. The handlers differ only
 * in the action key. Each casts its View to Button, so it must be wired to a Button, and any
 * failure, including that cast, is logged through ErrorLogger. Creation records a screen view
 * under TAG and a GUI event with no value.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyzemenuActivity extends InventoryManagementBaseActivity {
    private static final String TAG = "AnalyzemenuActivity";

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        try {
            super.onCreate ( savedInstanceState );
            setContentView ( R.layout.activity_analyzemenu );
            Toolbar toolbar = ( Toolbar ) findViewById ( R.id.toolbar );
            // The toolbar colour is set in code rather than in the layout.
            toolbar.setBackgroundColor ( Color.parseColor ( "#FFD200C5" ) );
            setSupportActionBar ( toolbar );
            if ( getSupportActionBar ( ) != null ) {
                getSupportActionBar ( ).setDisplayHomeAsUpEnabled ( true );
            }
            subscription20Required ( );
            //get our global Tracker object
            Tracker t = ( ( AnalyticsApplication ) getApplication ( ) ).getDefaultTracker ( );
            // TAG is used as the analytics screen name, so renaming it changes the reported
            // screen.
            t.setScreenName ( TAG );
            t.enableAdvertisingIdCollection ( true );
            t.send ( new HitBuilders.ScreenViewBuilder ( ).build ( ) );
            // An empty value, so the logged event carries no "value" parameter.
            logGuiEvent ( "" );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests the report keyed "statistics". The title comes from the button label rather than a
     * string resource, so it follows the layout's localization.
     */
    public void onStatisticsClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "statistics" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "totalitemsinstock". If the view is not a Button, the cast throws
     * ClassCastException and nothing is started.
     */
    public void onTotalItemsInStockClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "totalitemsinstock" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "transactionsperday", the same key AnalyzeActivity falls back to when the action
     * value is null.
     */
    public void onTransactionsClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "transactionsperday" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "transactionamountperday". The key is passed to the server verbatim, so it must
     * match what the graph page accepts.
     */
    public void onTransactionAmountClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "transactionamountperday" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "transactionthroughputperday". The title extra holds the button's text at click
     * time.
     */
    public void onTransactionThroughputClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "transactionthroughputperday" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "top10inboundproducts".
     */
    public void onTop10InboundProductsClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10inboundproducts" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "top10outboundproducts". It mirrors the inbound handler, and only the key differs.
     */
    public void onTop10OutboundProductsClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10outboundproducts" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "top10mostproductsinstock". The handler name's casing differs from the key, but
     * only the key string is sent.
     */
    public void onTop10mostproductsinstockClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10mostproductsinstock" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * The handler name says "current", but the key sent is "top10fulllocations".
     */
    public void onFullestLocationCurrentClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10fulllocations" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Sends "top10fulllocationsoverall", the counterpart of the current-location key above.
     */
    public void onFullestLocationOverallClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10fulllocationsoverall" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "countaccuracy".
     */
    public void onCountAccuracyClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "countaccuracy" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "stockvalue". The same key also becomes part of the analytics screen name in
     * AnalyzeActivity.
     */
    public void onStockValueClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "stockvalue" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }

    /**
     * Requests "top10mostvaluableproducts", the last of the twelve report keys this menu sends.
     */
    public void onTop10MostValuableProductsClick ( View v ) {
        try {
            Intent intent = new Intent ( this, AnalyzeActivity.class );
            //Prepare extra data
            Bundle bundle = new Bundle ( );
            bundle.putString ( "action", "top10mostvaluableproducts" );
            bundle.putString ( "title", ( ( Button ) v ).getText ( ).toString ( ) );
            intent.putExtras ( bundle );
            startActivity ( intent );
        } catch ( Exception ex ) {
            ErrorLogger.getInstance ( ).LogException ( this, ex );
        }
    }
}
