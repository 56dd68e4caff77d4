/*
 * Adds a BigDecimal amount to a storage location; an absent amount key yields an empty string,
 * which the BigDecimal constructor rejects with NumberFormatException.
 */
package nl.jaltetor.warehousemanagement;

import java.math.BigDecimal;

import org.json.JSONObject;

public class StorageLocationAmount extends StorageLocation{
    BigDecimal mAmount;

    public StorageLocationAmount(JSONObject info){
        super(info);
        mAmount = new BigDecimal(info.optString("amount"));
    }

    public BigDecimal getAmount(){
        return mAmount;
    }
}
