/*
 * Holds one product's amount on a storage location, read from a server JSON object on top of the
 * location fields that the StorageLocation constructor reads.
 */
package nl.jaltetor.warehousemanagement;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ProductsOnLocation extends StorageLocation {
	
	String mProductid;
	String mProductname;
	BigDecimal mAmount;
	
	
	public ProductsOnLocation(JSONObject json) {
		super(json);
		
		// A missing or non-numeric amount makes the BigDecimal constructor throw.
		mAmount = new BigDecimal(json.optString("amount"));
		mProductid = json.optString("productid");
		mProductname = json.optString("productname");
	}


	public BigDecimal getAmount() {
		return mAmount;
	}


	public String getProductid() {
		return mProductid;
	}


	public String getProductname() {
		return mProductname;
	}
	
}
