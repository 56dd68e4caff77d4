/*
 * Runnable that posts a "logevent" call carrying the activity's class name, the device time in
 * whole seconds and, when given, a text value.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class LogGuiEvent implements Runnable {

    private Activity _activity;
    private String _logText;
    
    public LogGuiEvent(Activity activity,String logtext)
    {
        _activity = activity;
        _logText = logtext;
    }
    
    public void run()
    {
        // Milliseconds are divided down to whole seconds, so 12345678 ms becomes "12345".
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();

        Map<String, String> webApiParams = new HashMap<String, String>();
        // The name is the screen that logs the event.
        webApiParams.put("name", _activity.getClass().getSimpleName());
        webApiParams.put("devicetime", ts);

        // An empty text leaves out the "value" key entirely; the text must not be null.
        if (!_logText.equalsIgnoreCase("")) {
            webApiParams.put("value", _logText);
        }

        WmsApi wmsApi = new WmsApi(_activity);
        wmsApi.post("logevent",webApiParams);

    }
}
