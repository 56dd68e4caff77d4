/*
 * Holds one storage location and its stock amount, built either from explicit values or from a
 * JSON object in a server reply. Only the selected amount can be changed after construction.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Location {

    private Long mId;
    private String mCreated;
    private String mName;
    private Integer mParent;
    private String mDisplayname;
    private BigDecimal mAmount;
    private BigDecimal mSelectedAmount;

    /**
     * This constructor leaves the created time null.
     */
    public Location(Long id, String name, BigDecimal amount, Integer parent, String displayname, BigDecimal selectedAmount) {
        mId = id;
        mName = name;
        mParent = parent;
        mDisplayname = displayname;
        mAmount = amount;
        mSelectedAmount = selectedAmount;
    }

    /**
     * Fields are read in order, and a parse failure is printed and stops the rest. For example, a
     * missing "id" makes parseLong fail on an empty string, so every field stays null.
     */
    public Location(JSONObject jsonResponse, Context context) {
        try {
            mId = Long.parseLong(jsonResponse.optString("id"));
            mCreated = Utility.getLocalDatetimeFromCEST(jsonResponse.optString("created"), context);
            mName = jsonResponse.optString("name");
            // A missing parent becomes 0.
            mParent = jsonResponse.optInt("parent");
            mDisplayname = jsonResponse.optString("displayname");
            // Parsed from the string into a BigDecimal, so no decimal digits are lost. A missing
            // amount fails here and leaves the selected amount null.
            mAmount = new BigDecimal(jsonResponse.optString("amount"));
            // Every location built from JSON starts with a selected amount of zero.
            mSelectedAmount = BigDecimal.ZERO;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getId() {
        return mId;
    }

    public String getCreated() {
        return mCreated;
    }

    public String getName() {
        return mName;
    }

    public Integer getParent() {
        return mParent;
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getSelectedAmount() {
        return mSelectedAmount;
    }

    public void setSelectedAmount(BigDecimal selectedAmount) {
        mSelectedAmount = selectedAmount;
    }
}
