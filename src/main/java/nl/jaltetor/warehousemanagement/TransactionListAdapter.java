/*
 * Turns a list of Transaction objects into list rows built from the transaction_listitem layout.
 * Each row shows the name, product id, amount, location, author and moment, plus an icon for the
 * kind of movement.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class TransactionListAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    ArrayList<Transaction> mTransactions;
    Transaction mTransaction;
    Activity mActivity;


    /**
     * Copies the given list, so later changes made by the caller do not reach the adapter. The
     * notify call has no observers yet at this point.
     */
    public TransactionListAdapter(Context context, ArrayList<Transaction> transactions, Activity activity){
        this.mTransactions = new ArrayList<>();
        this.mTransactions.addAll(transactions);
        this.notifyDataSetChanged();
        this.mInflater = LayoutInflater.from(context);
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        return this.mTransactions.size();
    }

    @Override
    public Transaction getItem(int position) {
        return this.mTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView. If something throws, the
     * exception is printed and convertView is returned as it stands: the incoming view if getItem
     * failed, otherwise a partly filled row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        try {
            this.mTransaction = getItem(position);

            // The amount is shown with two decimals followed by the pieces string, e.g. 3 shows as
            // 3.00, and lblSelectedAmount receives the product id.
            convertView = mInflater.inflate(R.layout.transaction_listitem, null);
            ((TextView) convertView.findViewById(R.id.lblProductName)).setText(this.mTransaction.getName());
            ((TextView) convertView.findViewById(R.id.lblSelectedAmount)).setText(this.mTransaction.getProductId());
            ((TextView) convertView.findViewById(R.id.lblAmount)).setText(new DecimalFormat("0.00").format(this.mTransaction.getAmount())+  " " + this.mActivity.getString(R.string.pieces));
            ((TextView) convertView.findViewById(R.id.lblLocation)).setText(this.mTransaction.getLocation());
            TextView lblMoment = (TextView) convertView.findViewById(R.id.lblMoment);

            // The author is the username when it is present, otherwise the localized "me" when the
            // device code equals this device's ANDROID_ID, otherwise the raw device code.
            String momentString = this.mTransaction.getMoment();
            if (!this.mTransaction.getUsername().equalsIgnoreCase("")) {
                lblMoment.setText(this.mTransaction.getUsername() + " @ " + momentString);
            } else if (this.mTransaction.getDevicecode().equalsIgnoreCase(Settings.Secure.getString(this.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID))){
                lblMoment.setText(this.mActivity.getString(R.string.me) + " @ " + momentString);
            } else {
                lblMoment.setText(this.mTransaction.getDevicecode() + " @ " + momentString);
            }
            ImageView imgBullit = (ImageView) convertView.findViewById(R.id.imgBullit);
            // Corrections always get the count icon; other rows get "in" for a positive amount and
            // "exit" for zero or a negative amount.
            if (this.mTransaction.getIscorrection() == true){
                imgBullit.setImageResource(R.drawable.count);
            } else if (mTransaction.getAmount().compareTo(BigDecimal.ZERO) > 0){
                imgBullit.setImageResource(R.drawable.in);
            } else {
                imgBullit.setImageResource(R.drawable.exit);
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return convertView;
    }
}
