/*
 * Builds a read-only product from one JSON object of a server response and exposes its fields
 * through getters. Name, id and amount are always read. Every other field is set only when its key
 * is present and stays null otherwise, so callers must handle null from those getters.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Product {
    private String mName;
    private String mId;
    private BigDecimal mAmount;
    private BigDecimal mPice;
    private BigDecimal mMinAmount;
    private BigDecimal mMaxAmount;
    private String mCreated;
    private String mCreatedBy;
    private String mModified;
    private String mModifiedBy;
    /**
     * A Boolean object, so it stays null when the key is absent; unboxing it then throws a
     * NullPointerException.
     */
    private Boolean mInactive;

    public Product(JSONObject jsonProduct, Context context) {
        this.mName = jsonProduct.optString("name");
        this.mId = jsonProduct.optString("productid");
        // The amount key must be present and numeric: optString gives an empty string for a
        // missing key, and BigDecimal rejects that with a NumberFormatException.
        this.mAmount = new BigDecimal(jsonProduct.optString("amount"));

        if(jsonProduct.has("min")) this.mMinAmount = new BigDecimal(jsonProduct.optString("min"));
        if(jsonProduct.has("max")) this.mMaxAmount = new BigDecimal(jsonProduct.optString("max"));
        if(jsonProduct.has("price")) this.mPice = new BigDecimal(jsonProduct.optString("price"));
        // Timestamps are stored as returned by Utility.getLocalDatetimeFromCEST, not as the raw
        // JSON text.
        if(jsonProduct.has("created")) this.mCreated = Utility.getLocalDatetimeFromCEST(jsonProduct.optString("created"), context);
        if(jsonProduct.has("createdby")) this.mCreatedBy = jsonProduct.optString("createdby");
        if(jsonProduct.has("modified")) this.mModified = Utility.getLocalDatetimeFromCEST(jsonProduct.optString("modified"), context);
        if(jsonProduct.has("modifiedby")) this.mModifiedBy = jsonProduct.optString("modifiedby");
        if(jsonProduct.has("inactive")) this.mInactive = jsonProduct.optBoolean("inactive");
    }

    public String getId()
    {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public BigDecimal getAmount() {
        return this.mAmount;
    }

    public BigDecimal getMinAmount() {
        return this.mMinAmount;
    }

    public BigDecimal getMaxAmount() {
        return this.mMaxAmount;
    }

    public BigDecimal getPrice() {
        return this.mPice;
    }

    public String getCreated() {
        return this.mCreated;
    }

    public String getCreatedBy() {
        return this.mCreatedBy;
    }

    public String getModified() {
        return this.mModified;
    }

    public String getModifiedBy() {
        return this.mModifiedBy;
    }

    public Boolean getInactive() {
        return this.mInactive;
    }
}
