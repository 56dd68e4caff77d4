/*
 * Backs a list in which each row shows a location's name, its available amount and an editable
 * selected amount that minus and plus buttons or typed input can change. Every edit writes the new
 * amount into the Location at that row. It then calls notifyDataSetChanged so the list redraws,
 * and calls onDataChanged on the registered listener. Typed input is applied only after a 2000 ms
 * pause, through a Timer whose task posts back to the UI thread. The timer, the last edited row
 * and mLocation are fields shared by all rows.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OutSplitAdapter extends BaseAdapter {

    /**
     * Filled once in the constructor; the Location objects in it are the caller's, so amounts set
     * here are also seen through the caller's references.
     */
    private ArrayList<Location> mLocations = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Reused by getView and by every handler; each handler reloads it from its position before
     * use, since another row may have set it meanwhile.
     */
    private Location mLocation;
    /**
     * Needed for runOnUiThread from the timer thread and for string resources.
     */
    private Activity mActivity;

    //listener for sending events back
    private OnCustomEventListener mListener;

    //custom listener interface
    public interface OnCustomEventListener
    {
        /**
         * Called after every applied amount change, after the list has been told to redraw.
         */
        public void onDataChanged();
    }

    /**
     * Copies the given locations into a separate list, so later adds or removes on the caller's
     * list do not reach this adapter.
     */
    public OutSplitAdapter(Context context, ArrayList<Location> locations, Activity activity)
    {
        this.mLocations.addAll(locations);
        this.notifyDataSetChanged();
        this.mInflater = LayoutInflater.from(context);
        this.mActivity = activity;
    }

    @Override
    public int getCount()
    {
        return this.mLocations.size();
    }

    @Override
    public Location getItem(int position)
    {
        return this.mLocations.get(position);
    }

    @Override
    public long getItemId(int position)

    {
        // The row index doubles as the id.
        return position;
    }

    /**
     * Single pending delay shared by every row: typing in any row cancels whatever update another
     * row was still waiting on.
     */
    private Timer timer;
    /**
     * Row whose field fired the latest afterTextChanged; the timer task reads the typed amount
     * from this row.
     */
    private View changedItem;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        try
        {
            this.mLocation = this.getItem(position);

            // A fresh row is inflated on every call, so its field starts without any watcher and
            // no listener from an earlier row is carried over.
            convertView = this.mInflater.inflate(R.layout.outsplit_listitem, null);

            TextView txtProductName = (TextView) convertView.findViewById(R.id.lblProductName);
            txtProductName.setText(mLocation.getName());

            final EditText txtSelectedAmount = (EditText) convertView.findViewById(R.id.txtSelectedAmount);
            txtSelectedAmount.setText(mLocation.getSelectedAmount().toString());
            // The watcher is attached after the text is set, so filling in the row does not start
            // the delay.
            txtSelectedAmount.addTextChangedListener(new OutSplitTextWatcher(txtSelectedAmount)
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    // Each keystroke drops the pending update, so only a pause of 2000 ms after
                    // the last change applies the value.
                    if(timer != null) timer.cancel();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    changedItem = (View)getTextView().getParent();
                    final Timer taskTimer = timer = new Timer();
                    // apply the typed amount only after the user stopped typing
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs once, so its timer's thread ends after it.
                            taskTimer.cancel();
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView txtToBeChanged = (TextView)changedItem.findViewById(R.id.txtSelectedAmount);
                                    // An empty field is not applied; the model keeps its previous
                                    // amount.
                                    if(txtToBeChanged.getText().toString().equals("")) return;
                                    try {
                                        BigDecimal newAmount = new BigDecimal(txtToBeChanged.getText().toString());
                                        mLocation = getItem(position);
                                        mLocation.setSelectedAmount(newAmount);
                                        mLocations.set(position, mLocation);

                                        notifyDataSetChanged();
                                        mListener.onDataChanged();
                                    }
                                    catch (NumberFormatException e){
                                        // Text that BigDecimal cannot parse is ignored the same
                                        // way, leaving the model unchanged.
                                        return;
                                    }
                                }
                            });
                        }
                    }, 2000);
                }
            });

            TextView txtAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            txtAmount.setText(mLocation.getAmount().toString() + " " + mActivity.getString(R.string.pieces));

            ImageView imgBullitSubstract = (ImageView)convertView.findViewById(R.id.imgBullitSubtract);
            imgBullitSubstract.setImageResource(R.drawable.substract);
            imgBullitSubstract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mLocation = getItem(position);
                    View row = (View)v.getParent();
                    TextView txtToBeChanged = (TextView)row.findViewById(R.id.txtSelectedAmount);
                    // The amount is read from the field, not from the model, so a typed value
                    // still waiting on the timer is the one changed.
                    // A cleared field counts as 0.
                    String typed = txtToBeChanged.getText().toString();
                    BigDecimal tobeDecremented = new BigDecimal(typed.equals("") ? "0" : typed);
                    BigDecimal minimumValue = BigDecimal.ZERO;
                    // Only an amount above 0 is lowered, so "3" becomes 2 while "0" or an empty
                    // field stays 0.
                    if(tobeDecremented.compareTo(minimumValue) == 1) {
                        tobeDecremented = tobeDecremented.subtract(BigDecimal.ONE);
                    }
                    mLocation.setSelectedAmount(tobeDecremented);
                    mLocations.set(position, mLocation);

                    notifyDataSetChanged();
                    mListener.onDataChanged();
                }
            });

            ImageView imgBullitAdd = (ImageView)convertView.findViewById(R.id.imgBullitAdd);
            imgBullitAdd.setImageResource(R.drawable.add);
            imgBullitAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mLocation = getItem(position);
                    View row = (View)v.getParent();
                    TextView txtToBeChanged = (TextView)row.findViewById(R.id.txtSelectedAmount);
                    String typed = txtToBeChanged.getText().toString();
                    BigDecimal tobeIncremented = new BigDecimal(typed.equals("") ? "0" : typed);
                    // Raises the amount by one only while it is below the location's available
                    // amount: with 5 available, "4" becomes 5 and "5" stays 5.
                    if(tobeIncremented.compareTo(mLocation.getAmount()) == - 1) {
                        tobeIncremented = tobeIncremented.add(BigDecimal.ONE);
                    }
                    mLocation.setSelectedAmount(tobeIncremented);
                    mLocations.set(position, mLocation);

                    notifyDataSetChanged();
                    mListener.onDataChanged();
                }
            });
        }
        catch (Exception e){
            // A failure while building the row is only printed; convertView is returned as far as
            // it was built, or as passed in if inflating failed.
            e.printStackTrace();

        }

        return convertView;
    }

    /**
     * Must be called before the user can change an amount, because every change calls the listener
     * without a null check.
     */
    public void setCustomEventListener(OnCustomEventListener eventListener)
    {
        this.mListener = eventListener;
    }

    public ArrayList<Location> getLocations()
    {
        // Returns the adapter's own list with the amounts as last applied; a typed value still
        // waiting on the timer is not in it yet.
        return this.mLocations;
    }

}
