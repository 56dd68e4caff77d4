/*
 * Builds a form from the action, device id, company code and the caller's parameters on the
 * calling thread. It then sends the form as a UTF-8 POST to api.php on a new thread. The body read
 * back, or the exception thrown along the way, is posted through a main-looper Handler to
 * whichever listener was set when post was called. Each post uses its own thread and connection,
 * so several can be in flight at once.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts an action with its parameters to the API server, off the main thread, and hands the answer to the
 * listener on the main thread. Without a listener the answer is dropped.
 */
public class WmsApi {
    private Activity _activity;
    private IActionCompleted _listener;

    public WmsApi(Activity activity) {
        _activity = activity;
    }

    public void setOnActionComplededListener(IActionCompleted listener) {
        _listener = listener;
    }

    /**
     * https:// (http:// with the setting useHttp) + the setting apiHost (default R.string.api_host) + /app/, or
     * /test/app/ with the setting useTestAPI.
     */
    public static String getBaseUrl(Activity activity) {
        SettingsProvider sp = SettingsProvider.getInstance(activity);
        String host = sp.getSettingString("apiHost", activity.getString(R.string.api_host));
        return (sp.getSettingBool("useHttp", false) ? "http://" : "https://") + host
                + (sp.getSettingBool("useTestAPI", false) ? "/test/app/" : "/app/");
    }

    public void post(String action, Map<String, String> parameters) {
        // Insertion order puts action, devicecode and companycode first. A parameter with one of
        // those keys replaces the value set here; for example, {action=x} sends action=x.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", action);
        // Read here on the caller's thread, like the company code and base URL, so the worker
        // thread touches no Activity state.
        fields.put("devicecode", Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        fields.put("companycode", SettingsProvider.getInstance(_activity).getCompanyCode());
        fields.putAll(parameters);
        final String url = getBaseUrl(_activity) + "api.php";
        // Copied, so a listener set after this call does not receive this answer.
        final IActionCompleted listener = _listener;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                Exception error = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        // URLEncoder turns a space into + and non-ASCII characters into UTF-8
                        // percent escapes; for example, "Ä b" becomes %C3%84+b. A null value is
                        // sent as an empty field.
                        form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    // HttpURLConnection throws here for an error status such as 404 or 500, so
                    // those answers reach the listener as an exception.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                        body = bytes.toString("UTF-8");
                    }
                } catch (Exception ex) {
                    error = ex;
                }
                if (listener == null) return;
                // Exactly one of result and exception is non-null.
                final String result = error == null ? body : null;
                final Exception exception = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onActionCompleted(exception, result);
                    }
                });
            }
        }).start();
    }
}
