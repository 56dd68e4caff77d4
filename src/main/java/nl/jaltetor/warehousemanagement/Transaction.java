/*
 * Holds one stock transaction read from a JSON object, with getters that TransactionListAdapter
 * uses to fill a list row.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Transaction {
    Integer mId;
    String mProductid;
    String mName;
    BigDecimal mAmount;
    String mLocation;
    String mMoment;
    String mUsername;
    String mDevicecode;
    Boolean mIscorrection;

    /**
     * Missing keys fall back to the opt defaults: 0 for the id and empty strings elsewhere. An
     * empty or non-numeric amount makes the BigDecimal constructor throw NumberFormatException out
     * of this constructor. The moment text is converted by Utility using the given context.
     */
    public Transaction(JSONObject jData, Context context){
        mId = jData.optInt("id");
        mProductid = jData.optString("productid");
        mName = jData.optString("name");
        mAmount = new BigDecimal(jData.optString("amount"));
        mLocation = jData.optString("location");
        mMoment = Utility.getLocalDatetimeFromCEST(jData.optString("moment"), context);
        mUsername = jData.optString("username");
        mDevicecode = jData.optString("devicecode");
        // Only the exact string 1 marks a correction; 0, true or a missing key all give false.
        if (jData.optString("iscorrection").contentEquals("1")){
            mIscorrection = true;
        } else {
            mIscorrection = false;
        }
    }

    public Integer getId(){
        return this.mId;
    }

    public String getProductId(){return this.mProductid;}

    public String getName(){
        return this.mName;
    }

    public BigDecimal getAmount(){
        return this.mAmount;
    }

    public String getLocation(){
        return this.mLocation;
    }

    public String getMoment(){
        return this.mMoment;
    }

    public String getUsername(){
        return this.mUsername;
    }

    public String getDevicecode(){
        return this.mDevicecode;
    }

    public Boolean getIscorrection(){
        return this.mIscorrection;
    }
}
