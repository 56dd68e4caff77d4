/*
 * Feeds a ListView from its own copy of the products it is given; each row shows the product name,
 * its id and its amount followed by the localized pieces text, plus a fixed bullet image.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ProductListAdapter extends BaseAdapter {

    ArrayList<Product> mProducts;
    LayoutInflater mInflater;
    Product mProduct;
    Activity mActivity;

    public ProductListAdapter(Context context, ArrayList<Product> products, Activity activity)
    {
        // Copies the incoming list, so later adds or removals on the caller's list do not change
        // the rows.
        mProducts = new ArrayList<Product>();
        mProducts.addAll(products);
		notifyDataSetChanged();
        mInflater = LayoutInflater.from(context);
        mActivity = activity;
    }
	
    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Product getItem(int position) {
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    try {
		    Product item = getItem(position);
			mProduct = item;
		    // A new row is inflated on every call, replacing any view passed in for reuse.
		    convertView = mInflater.inflate(R.layout.product_listitem, null);
            TextView productName = convertView.findViewById(R.id.lblProductName);
            productName.setText(item.getName());
            TextView selectedAmount = convertView.findViewById(R.id.lblSelectedAmount);
            selectedAmount.setText(item.getId());
            TextView maxAmount = convertView.findViewById(R.id.lblAmount);
            maxAmount.setText(item.getAmount().toString() + " " + mActivity.getString(R.string.pieces));
			ImageView img = convertView.findViewById(R.id.imgBullit);
			img.setImageResource(R.drawable.productround);
	    }
	    catch (Exception ex) {
            // On failure the stack trace is printed and whatever convertView holds at that point
            // is returned.
            ex.printStackTrace();
	    }
        return convertView;
    }
}
