package nl.jaltetor.warehousemanagement;

/**
 * The listing details of a store product, keyed by its SKU in Inventory.
 */
public class SkuDetails {
    private String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
