/*
 * Adapts a list of StorageLocation objects for a ListView, showing each location's name in the
 * same storagelocation_listitem row layout the amount adapter uses. The constructor copies the
 * supplied list, so the caller's later edits are not seen. Positions double as item ids, and
 * getItem returns the typed StorageLocation rather than Object.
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

public class StorageLocationListAdapter extends BaseAdapter {
    ArrayList<StorageLocation> mStorageLocations;
    LayoutInflater mInflater;
    Activity mActivity;
    Context mContext;

    /**
     * Holds the item of the most recent getView call only; it is scratch state shared across rows,
     * not a selection.
     */
    StorageLocation mStorageLocation;

    public StorageLocationListAdapter(Context context, ArrayList<StorageLocation> storageLocations, Activity activity){
        mStorageLocations = new ArrayList<>();
        mStorageLocations.addAll(storageLocations);
        notifyDataSetChanged();
        mInflater = LayoutInflater.from(context);

        mActivity = activity;

        mContext = context;
    }

    @Override
    public int getCount() {
        return mStorageLocations.size();
    }

    @Override
    public StorageLocation getItem(int i) {
        return mStorageLocations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        try {
            mStorageLocation = getItem(i);

            view = mInflater.inflate(R.layout.storagelocation_listitem, null);
            TextView lblName = view.findViewById(R.id.lblName);
            // Only the name is shown here; the display name and ids are not rendered.
            lblName.setText(mStorageLocation.getName());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
