/*
 * Feeds a ListView with storage-location amounts, one row per entry showing the name and, on a
 * second line, the amount with the pieces label. The constructor copies the given list, so later
 * changes to the caller's list do not reach the adapter, and item ids are the positions
 * themselves.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StorageLocationAmountListAdapter extends BaseAdapter {
    ArrayList<StorageLocationAmount> mStorageLocationAmounts;
    LayoutInflater mInflater;
    Activity mActivity;
    Context mContext;

    /**
     * Holds the item handled by the most recent getView call only; it is scratch state, not a
     * selection.
     */
    StorageLocationAmount mStorageLocationAmount;

    public StorageLocationAmountListAdapter(Context context, ArrayList<StorageLocationAmount> storageLocationAmounts, Activity activity){
        mStorageLocationAmounts = new ArrayList<>();
        mStorageLocationAmounts.addAll(storageLocationAmounts);
        notifyDataSetChanged();
        mInflater = LayoutInflater.from(context);

        mActivity = activity;

        mContext = context;
    }

    @Override
    public int getCount() {
        return mStorageLocationAmounts.size();
    }

    @Override
    public StorageLocationAmount getItem(int i) {
        return mStorageLocationAmounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        try {
            mStorageLocationAmount = getItem(i);

            view = mInflater.inflate(R.layout.storagelocation_listitem, null);
            TextView lblName = view.findViewById(R.id.lblName);
            // Example: name Rack A with amount 12 renders as Rack A, a line break, then (12
            // followed by the pieces string from the activity's resources).
            lblName.setText(mStorageLocationAmount.getName() + System.getProperty("line.separator") + "(" + mStorageLocationAmount.getAmount().toString() + " " + mActivity.getString(R.string.pieces) + ")" );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
