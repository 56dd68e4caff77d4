/*
 * Read-only record of one stock count built from a JSON object. It holds when the count happened,
 * the previous and actual amounts as BigDecimal, and the location, product, device and user.
 * Absent text fields become empty strings through optString.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;

import java.math.BigDecimal;

import org.json.JSONObject;

public class CountItem {
    private String mMoment;
    private BigDecimal mPreviousamount;
    private BigDecimal mActualamount;
    private String mLocationname;
    private String mProductid;
    private String mProductname;
    private String mDevicecode;
    private String mUsername;

    /**
     * A missing or non-numeric amount makes the BigDecimal constructor throw, so the whole item
     * fails to build.
     */
    public CountItem(JSONObject object, Context context){
        // The moment text is converted by Utility.getLocalDatetimeFromCEST with the given context
        // and kept as a string.
        mMoment = Utility.getLocalDatetimeFromCEST(object.optString("moment"), context);
        mPreviousamount = new BigDecimal(object.optString("previousamount"));
        mActualamount = new BigDecimal(object.optString("actualamount"));
        mLocationname = object.optString("locationname");
        mProductid = object.optString("productid");
        mProductname = object.optString("productname");
        mDevicecode = object.optString("devicecode");
        mUsername = object.optString("username");
    }

    public String getMoment() {
        return mMoment;
    }

    public BigDecimal getPreviousamount() {
        return mPreviousamount;
    }

    public BigDecimal getActualamount() {
        return mActualamount;
    }

    public String getLocationname() {
        return mLocationname;
    }

    public String getProductid() {
        return mProductid;
    }

    public String getProductname() {
        return mProductname;
    }

    public String getDevicecode() {
        return mDevicecode;
    }

    public String getUsername() {
        return mUsername;
    }
}
