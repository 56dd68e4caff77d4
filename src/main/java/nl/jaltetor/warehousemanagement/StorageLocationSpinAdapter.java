/*
 * Feeds StorageLocation entries to a spinner, showing each entry's display name in a black,
 * size-20 TextView that is built fresh on every call. Count, item and id all read the array given
 * to the constructor.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StorageLocationSpinAdapter extends ArrayAdapter<StorageLocation> {
    private Context context;
    private StorageLocation[] values;

    public StorageLocationSpinAdapter(Context context, int id, StorageLocation[] storagelocations) {
        super(context, id, storagelocations);
        this.context = context;
        this.values = storagelocations;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public StorageLocation getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        // An entry's id is its index in the array, so the third location has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setTextSize(20);

        label.setText(values[position].getDisplayName());
        label.setPadding(2, 2, 2, 2);

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getDisplayName());
        label.setTextSize(20);
        // The open list pads each side by 10 pixels, against 2 in the closed spinner, which makes
        // drop-down rows taller.
        label.setPadding(10, 10, 10, 10);

        return label;
    }


}
