/*
 * Static helpers used by the activities: sizing a ListView to the full height of its rows,
 * converting server timestamps from Amsterdam time into the device's locale and time zone, reading
 * the device's current UTC offset, and posting a GUI event to the "logevent" endpoint. The class
 * holds no state apart from its log tag.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utility
{
    private static final String TAG = "Utility";

    /**
     * Measures each row without constraints and sums the heights, padding and dividers, so the
     * list takes the height of all its rows at once.
     */
    public static void setListViewHeightBasedOnChildren( ListView listView )
    {
        ListAdapter listAdapter = listView.getAdapter();

        // Without an adapter the list's height is left unchanged.
        if ( listAdapter == null ) return;

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

        for ( int i = 0; i < listAdapter.getCount(); i++ )
        {
            View listItem = listAdapter.getView( i, null, listView );

            if ( listItem != null )
            {
                // Set ViewGroup With Params
                if ( listItem instanceof ViewGroup )
                {
                    // Rows that are ViewGroups are given wrap-content layout params before they
                    // are measured.
                    listItem.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                }

                // measure(0, 0) passes UNSPECIFIED on both axes, so each row reports its natural
                // height.
                listItem.measure( 0, 0 );
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so there are count - 1 of them. For example, padding 10,
        // three rows of 50 and a divider of 2 give 10 + 150 + 4 = 164; with no rows only the
        // padding remains.
        params.height = totalHeight + ( listView.getDividerHeight() * Math.max( 0, listAdapter.getCount() - 1 ) );
        listView.setLayoutParams( params );
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as Amsterdam time and formats it with the device's date pattern
     * plus the default time pattern in the device's time zone. If parsing fails, the input string
     * is returned unchanged.
     */
    public static String getLocalDatetimeFromCEST( String datetime, Context context )
    {
        // convert CEST datetime to locale variant
        try
        {
            final SimpleDateFormat mysqlFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            mysqlFormatter.setTimeZone( TimeZone.getTimeZone( "Europe/Amsterdam" ) );
            Date dbDate             = mysqlFormatter.parse( datetime );
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( context );
            java.text.DateFormat timeFormat = DateFormat.getTimeInstance();
            String formatString     = ( (SimpleDateFormat) dateFormat ).toLocalizedPattern() + " " + ( (SimpleDateFormat) timeFormat ).toLocalizedPattern();
            // Despite its name, this holds the device's default time zone, not UTC.
            TimeZone timeZoneUTC    = TimeZone.getDefault();
            SimpleDateFormat ourDateFormatter = new SimpleDateFormat( formatString );
            ourDateFormatter.setTimeZone( timeZoneUTC );
            datetime = ourDateFormatter.format( dbDate );
        }
        catch ( ParseException ignored ) { }

        return datetime;
    }

    /**
     * Returns minutes, with the DST savings added only while DST is in effect. Example: Amsterdam
     * gives 120 in summer and 60 in winter.
     */
    public static Integer getTimezoneDifferenceToUTC()
    {
        Calendar cal                  = Calendar.getInstance();
        TimeZone tz                   = cal.getTimeZone();
        // getOffset at the current instant already includes any DST savings in effect.
        int msFromUTC                 = tz.getOffset( cal.getTimeInMillis() );
        long minutesFromUTC           = TimeUnit.MILLISECONDS.toMinutes( msFromUTC );
        return (int) minutesFromUTC;
    }

    /***
     * logGuiEvent , logs the screen name and device time to the server
     ***/
    public static void logGuiEvent( Activity activity, String value )
    {
        try
        {
            Long timestampInSeconds = System.currentTimeMillis() / 1000;
            Map<String, String> params = new HashMap<>();
            params.put( "name", activity.getClass().getSimpleName() );
            params.put( "devicetime", timestampInSeconds.toString() );

            // An empty value leaves out the "value" parameter; a null value throws, and the catch
            // below logs it.
            if ( ! value.equalsIgnoreCase( "" ) ) params.put( "value", value );

            // No completion listener is registered, so the server's reply is not handled here.
            WmsApi httpApi = new WmsApi( activity );
            httpApi.post( "logevent", params );
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "logGuiEvent: " + ex.getMessage() );
            ex.printStackTrace();
        }

    }
}
