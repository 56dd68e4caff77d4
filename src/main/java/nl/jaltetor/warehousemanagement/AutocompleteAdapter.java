/*
 * Supplies drop-down suggestions for an autocomplete field. It keeps its own suggestions list,
 * which getCount and getItem read instead of ArrayAdapter's storage. The filter runs off the UI
 * thread: it passes the typed text to JsonParse.getParseJsonWCF and keeps each returned Product's
 * id. publishResults then swaps in the new list on the UI thread and notifies the view.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteAdapter extends ArrayAdapter<String> {
    protected static final String TAG = "AutocompleteAdapter";
    /**
     * Replaced as a whole by publishResults, never modified in place, so the UI thread never reads
     * a half-filled list.
     */
    private List<String> suggestions = new ArrayList<> ( );
    private Activity mActivity;

    public AutocompleteAdapter ( Activity context, String description ) {
        // Nothing is passed to super, because all items come from suggestions.
        super ( context, android.R.layout.simple_dropdown_item_1line );
        mActivity = context;
    }

    @Override
    public int getCount ( ) {
        return suggestions.size ( );
    }

    @Override
    public String getItem ( int i ) {
        // An index past the end returns null instead of throwing, e.g. with 3 suggestions,
        // getItem(3) is null.
        if ( i < suggestions.size ( ) ) {
            return suggestions.get ( i );
        } else return null;
    }

    @Override
    public Filter getFilter ( ) {
        return new Filter( ) {
            @Override
            protected FilterResults performFiltering ( CharSequence constraint ) {
                FilterResults filterResults = new FilterResults( );                 // Create a new filter result
                synchronized ( filterResults ) {
                    JsonParse jsonParse = new JsonParse ( mActivity );
                    // With a null constraint, values stays null and count is 0, so publishResults
                    // keeps the old list but invalidates the view.
                    if ( constraint != null ) {
                        List<Product> result = jsonParse.getParseJsonWCF ( constraint.toString ( ), getContext ( ) );
                        // A new list is filled here, off the UI thread; publishResults swaps it in.
                        List<String> found = new ArrayList<> ( );
                        for ( int i = 0; i < result.size ( ); i++ ) {
                            found.add ( result.get ( i ).getId ( ) );
                        }
                        filterResults.values = found;
                        filterResults.count = found.size ( );
                        filterResults.notifyAll ( );
                    }
                    return filterResults;
                }
            }

            @Override
            protected void publishResults ( CharSequence constraint, FilterResults results ) {
                // Swapped on the UI thread, where getCount and getItem read the list.
                if ( results != null && results.values != null ) suggestions = ( List<String> ) results.values;
                // A non-null empty list still replaces suggestions above, and then it takes the
                // invalidate branch.
                if ( results != null && results.count > 0 ) {
                    notifyDataSetChanged ( );
                } else {
                    notifyDataSetInvalidated ( );
                }
            }
        };
    }
}
