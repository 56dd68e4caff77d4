/*
 * Feeds a list view with product rows that show a name, the product's id and a blank amount beside
 * a fixed bullet image. Products are copied into the adapter's own list when it is built, and
 * getView fetches each one by position through getItem to fill a freshly inflated row.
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

public class ProductWithoutAmountListAdapter extends BaseAdapter {

	ArrayList<Product> mProducts;
	Product mProduct;
	LayoutInflater mInflater;
	Activity mActivity;

	/**
	 * Because the products are copied into a new list, later edits to the caller's list are not
	 * seen by this adapter.
	 */
	public ProductWithoutAmountListAdapter(Context context, ArrayList<Product> products, Activity activity) {
		this.mProducts = new ArrayList<Product>();
		this.mProducts.addAll(products);

		notifyDataSetChanged();

		mInflater = LayoutInflater.from(context);
		mActivity = activity;
	}

	public int getCount() {
		return mProducts.size();
	}

	public Product getItem(int index) {
		return mProducts.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			mProduct = getItem(position);
			convertView = mInflater.inflate(R.layout.product_listitem, null);

			TextView lblName = (TextView) convertView.findViewById(R.id.lblProductName);
			lblName.setText(mProduct.getName());
			TextView lblSelectedAmount = (TextView) convertView.findViewById(R.id.lblSelectedAmount);
			lblSelectedAmount.setText(mProduct.getId());
			TextView lblAmount = (TextView) convertView.findViewById(R.id.lblAmount);
			lblAmount.setText("");
			ImageView imgProduct = (ImageView) convertView.findViewById(R.id.imgBullit);
			imgProduct.setImageResource(R.drawable.productround);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// If a step throws, the trace is printed and convertView is returned as far as it got: the
		// passed-in view if inflation failed, otherwise a partly filled row.
		return convertView;
	}
}
