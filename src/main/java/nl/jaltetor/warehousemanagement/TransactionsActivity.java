/*
 * Shows the stock transactions fetched from the server as a list, lets the user share them as
 * plain text, and opens a product dialog on a long click. Each onResume calls getInfo, which shows
 * the progress bar and posts to the "transactions" endpoint. Its callback passes the raw result to
 * processResponseEvents, which rebuilds the transactions field and the adapter and switches
 * between the list and the empty text. btnShareClick formats that same field through
 * getShareString, so sharing reflects the last response. A long click stores selectedTransaction
 * and dialog, and onInformationClick and onProductClick rely on both having been set.
 */
package nl.jaltetor.warehousemanagement;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionsActivity extends InventoryManagementBaseActivity
{
    private ProgressBar   pgbLoadingItems;
    private ListView      lvTransactions;
    private TextView      txtEmpty;
    private ImageButton   btnShare;
    private WmsApi        wmsApi;
    /**
     * The dialog opened by a long click; both click handlers dismiss it before starting the next
     * activity.
     */
    private AlertDialog   dialog;
    /**
     * Reset to null at the start of every response and only filled when the response holds at
     * least one transaction; getShareString turns null into an empty string.
     */
    private ArrayList<Transaction> transactions;
    /**
     * Set by the long-click listener and read by onInformationClick and onProductClick to pass the
     * product id on.
     */
    private Transaction selectedTransaction;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        try
        {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_transactions );

            Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
            toolbar.setBackgroundColor( Color.parseColor( "#FF0090E3" ) );
            setSupportActionBar( toolbar );

            if ( getSupportActionBar() != null )
                getSupportActionBar().setDisplayHomeAsUpEnabled( true );

            pgbLoadingItems = (ProgressBar) findViewById( R.id.pgbLoadingItems );
            btnShare        = (ImageButton) findViewById( R.id.btnShare );
            // Sharing stays disabled until hideProgressBar enables it once loading ends.
            btnShare.setEnabled( false );
            lvTransactions  = (ListView) findViewById( R.id.lvTransactions );
            txtEmpty        = (TextView) findViewById( R.id.txtEmpty );

            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker              mTracker    = application.getDefaultTracker();
            mTracker.setScreenName( "Transactions" );
            mTracker.enableAdvertisingIdCollection( true );
            mTracker.send( new HitBuilders.ScreenViewBuilder().build() );

            logGuiEvent( "" );
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading here refreshes the list each time the activity returns to the front, for
        // example after the share chooser closes.
        getInfo();
    }

    public void getInfo()
    {
        try
        {
            showProgressBar();
            // The transactions request sends no parameters.
            HashMap<String, String> params = new HashMap<>();
            wmsApi = new WmsApi( this );
            wmsApi.setOnActionComplededListener( new IActionCompleted()
            {
                @Override
                public void onActionCompleted( Exception error, String result )
                {
                    // processResponseEvents normally hides the progress bar, so the error path
                    // must hide it itself because that method is not reached.
                    if ( error != null )
                    {
                        handleApiError( error );
                        hideProgressBar();
                        return;
                    }

                    processResponseEvents( result );
                }
            } );
            wmsApi.post( "transactions", params );
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
            hideProgressBar();
        }
    }

    public void processResponseEvents( String result )
    {
        try
        {
            // A null result is only logged; processing goes on and ResponseEvaluater's verdict
            // decides which branch runs.
            if ( result == null ) ErrorLogger.getInstance().LogMessage( this, this.getClass().getSimpleName() + " - processResponseEvents result is null" );

            txtEmpty.setVisibility( View.GONE );
            // Clears the previous adapter and list first so an earlier list is not left on screen,
            // nor shared, if this response fails or is empty.
            lvTransactions.setAdapter( null );
            transactions = null;
            ResponseEvaluater evaluater = new ResponseEvaluater( this, result );

            if ( evaluater.IsResponseSuccesfull() )
            {
                JSONObject jsonResponse = new JSONObject( evaluater.GetResponse() );

                if ( jsonResponse.has( "transactions" ) )
                {
                    JSONArray transactionsJson = jsonResponse.getJSONArray( "transactions" );

                    // An empty array is treated like a missing one: the empty-state text is shown
                    // and the transactions field stays cleared.
                    if ( transactionsJson.length() != 0 ) // any transactions found?
                    {
                        // Each array element becomes one Transaction in array order, so a
                        // three-element array gives a three-row list in the same order.
                        transactions = new ArrayList<>();

                        for ( int i = 0; i < transactionsJson.length(); i++ )
                        {
                            JSONObject singleItem   = transactionsJson.getJSONObject( i );
                            Transaction transaction = new Transaction( singleItem, getApplicationContext() );
                            transactions.add( transaction );
                        }

                        // initialize context and the UI with data
                        TransactionListAdapter transactionListAdapter = new TransactionListAdapter( getApplicationContext(), transactions, this );

                        lvTransactions.setAdapter( transactionListAdapter );

                        // Long click on line opens dialog
                        lvTransactions.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
                        {
                            @Override
                            public boolean onItemLongClick( AdapterView<?> parent, View v, int position, long id )
                            {
                                // The cast relies on the adapter holding Transaction objects, as
                                // it was built from the transactions list above.
                                selectedTransaction = (Transaction) lvTransactions.getItemAtPosition( position );
                                AlertDialog.Builder builder = new AlertDialog.Builder( TransactionsActivity.this );
                                LayoutInflater inflater = getLayoutInflater();
                                builder.setView( inflater.inflate( R.layout.dialog_productinformation, (ViewGroup) findViewById( R.id.rlProductOnLocation ) ) );
                                dialog = builder.show();
                                // Returning true consumes the long click, so no ordinary item
                                // click follows it.
                                return true;
                            }
                        } );

                        hideProgressBar();
                        txtEmpty.setVisibility( View.GONE );
                        lvTransactions.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        // hideProgressBar makes the list visible, so the list has to be hidden
                        // again after it; swapping these lines would show an empty list instead of
                        // the empty text.
                        hideProgressBar();
                        txtEmpty.setVisibility( View.VISIBLE );
                        lvTransactions.setVisibility( View.GONE );
                    }
                }
                else
                {
                    hideProgressBar();
                    txtEmpty.setVisibility( View.VISIBLE );
                    lvTransactions.setVisibility( View.GONE );
                    // A successful response without a "transactions" key is logged together with
                    // the evaluator's status message.
                    ErrorLogger.getInstance().LogMessage( this, this.getClass().getSimpleName() + " - processResponseEvents has no transactions - " + evaluater.getStatusMessage() );
                }

            }
            else
            {
                hideProgressBar();
                txtEmpty.setVisibility( View.VISIBLE );
                lvTransactions.setVisibility( View.GONE );

                // A status starting with this prefix counts as an ordinary empty result and is not
                // logged, but the empty text is still shown.
                if ( ! evaluater.getStatusMessage().startsWith( "Error: No products in stock") )
                    ErrorLogger.getInstance().LogMessage( this, this.getClass().getSimpleName() + " - processResponseEvents - " + evaluater.getStatusMessage() );
            }

            // display message if set
            if ( evaluater.HasUserMessage() )
                evaluater.DisplayUserMessage();
        }
        catch ( Exception ex )
        {
            // Any parsing failure ends in the same screen state as an empty result.
            hideProgressBar();
            txtEmpty.setVisibility( View.VISIBLE );
            lvTransactions.setVisibility( View.GONE );

            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    /**
     * Hides the list and disables sharing while a request is in flight.
     */
    public void showProgressBar()
    {
        try
        {
            pgbLoadingItems.setVisibility( View.VISIBLE );
            lvTransactions.setVisibility( View.GONE );
            btnShare.setEnabled( false );
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    /**
     * Always shows the list and enables sharing; callers with nothing to show must hide the list
     * again afterwards.
     */
    public void hideProgressBar()
    {
        try
        {
            pgbLoadingItems.setVisibility( View.GONE );
            lvTransactions.setVisibility( View.VISIBLE );
            btnShare.setEnabled( true );
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    public void btnShareClick( View view )
    {
        try
        {
            String content = getShareString( transactions );

            // getShareString returns an empty string for a null list, an empty list or a
            // formatting failure, and all three show the toast.
            if ( ! content.equalsIgnoreCase( "" ) )
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, content );
                startActivity( Intent.createChooser( sendIntent, getString( R.string.share ) ) );
            }
            else
            {
                Toast.makeText( this, getString( R.string.notransactionsrecorderd ), Toast.LENGTH_LONG ).show();
            }
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    /**
     * Builds one line per transaction as "moment - name - productId - amount pieces - location",
     * appending " - correction" for corrections, and ends each line with the platform line
     * separator. For example, two transactions give two lines.
     */
    public String getShareString( ArrayList<Transaction> transactions )
    {
        String output = "";

        if ( transactions != null )
        {
            try
            {
                int nrTransactions = transactions.size();
                String lines = "";

                for ( int i = 0; i < nrTransactions; i++ )
                {
                    Transaction transaction = this.transactions.get( i );
                    lines = lines + transaction.getMoment() + " - "
                           + transaction.getName() + " - "
                           + transaction.getProductId() + " - "
                           + transaction.getAmount().toString() + " " + getString( R.string.pieces ) + " - "
                           + transaction.getLocation();

                    if ( transaction.getIscorrection() ) lines = lines + " - " + getString( R.string.correction );

                    lines = lines + System.getProperty( "line.separator" );
                }

                // output is only assigned after the loop has finished, so a failure partway
                // through returns an empty string rather than partial text.
                output = lines;
            }
            catch ( Exception ex )
            {
                ErrorLogger.getInstance().LogException( this, ex );
            }
        }

        return output;
    }

    public void onInformationClick( View view )
    {
        try
        {
            // Dismissing first keeps the dialog from outliving the activity that finish() closes
            // below.
            dialog.dismiss();

            Intent intent = new Intent( this, InformationActivity.class );
            Bundle data   = new Bundle();
            // The product id is passed under the key "productname".
            data.putString( "productname", selectedTransaction.getProductId() );
            intent.putExtras( data );
            startActivity( intent );
            // finish() removes this screen from the back stack, so going back does not return
            // here.
            finish();
        }
        catch ( Exception ex )
        {
            ErrorLogger.getInstance().LogException( this, ex );
        }
    }

    public void onProductClick( View view )
    {
        try
        {
            // Same sequence as onInformationClick, but it opens ProductSelectActivity.
            dialog.dismiss();

            Intent intent = new Intent( this, ProductSelectActivity.class );
            Bundle data   = new Bundle();
            data.putString( "productname", selectedTransaction.getProductId() );
            intent.putExtras( data );
            startActivity( intent );
            finish();
        }
        catch ( Exception ex ) { ErrorLogger.getInstance().LogException( this, ex ); }
    }
}
