package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.util.Log;

/**
 * Writes exceptions and messages to the device log, with the screen they came from. Takes a null activity and
 * never throws.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";
    private static ErrorLogger _instance;

    public static synchronized ErrorLogger getInstance() {
        if (_instance == null) _instance = new ErrorLogger();
        return _instance;
    }

    public void LogException(Activity activity, Exception ex) {
        try {
            Log.e(TAG, screen(activity), ex);
        } catch (Throwable ignored) {
        }
    }

    public void LogMessage(Activity activity, String message) {
        try {
            Log.w(TAG, screen(activity) + ": " + message);
        } catch (Throwable ignored) {
        }
    }

    private static String screen(Activity activity) {
        return activity == null ? "(no screen)" : activity.getClass().getSimpleName();
    }
}
