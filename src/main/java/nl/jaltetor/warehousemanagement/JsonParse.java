/*
 * Fetches product suggestions for a search text from the server's autocomplete endpoint and turns
 * the reply's products array into Product objects. The request URL carries the query together with
 * the company code and the device's Android id. The call blocks until the reply has been read.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {
    double current_longitude;
    double current_latitude;
    Activity mActivity;

    public JsonParse(Activity activity) {
        mActivity = activity;
    }

    /**
     * This constructor leaves mActivity null, but getParseJsonWCF builds its URL from mActivity,
     * so only the Activity constructor suits that method.
     */
    public JsonParse(double latitude, double longitude) {
        current_latitude = latitude;
        current_longitude = longitude;
    }

    /**
     * Returns whatever was parsed before any failure. On a network or JSON error the exception is
     * printed, and the list may be empty or partly filled.
     */
    public List<Product> getParseJsonWCF(String query, Context context) {
        List<Product> result = new ArrayList<>();

        try {
            // URLEncoder writes spaces as "+", which is then changed to "%20"; for example, "red
            // box" becomes "red%20box".
            query = URLEncoder.encode(query, "UTF-8").replace("+", "%20");

            URL jsonUrl = new URL(WmsApi.getBaseUrl(mActivity) + "autocomplete.php?companycode=" + SettingsProvider.getInstance(mActivity).getSettingString("companyCode", "") + "&devicecode=" + Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID) + "&id=" + query);
            URLConnection jc = jsonUrl.openConnection();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()))) {
                // Only the first line is read, so the whole JSON must arrive on a single line.
                line = reader.readLine();
            }
            JSONObject jsonobject = new JSONObject(line);

            // getJSONArray throws if the key is missing, which leaves the result empty.
            JSONArray jsonArray = jsonobject.getJSONArray("products");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonResponse = jsonArray.getJSONObject(i);
                Product product = new Product(jsonResponse, context);
                result.add(product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
