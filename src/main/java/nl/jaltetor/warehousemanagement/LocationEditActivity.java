/*
 * Lists the storage locations returned by the server and lets the user open one or add new ones.
 * Every onResume calls getInfo, which shows the progress bar and posts "getlocations". The
 * response goes to processResponseEvents, which either fills the list with StorageLocation rows or
 * shows the empty text, and it hides the progress bar in every branch. Tapping a row opens
 * StorageLocationInventoryActivity with that location's name and id and closes this screen. The
 * add button opens LocationAddActivity, and the list reloads when that screen returns.
 * postNewLocation and processResponseNewLocation give a second path that posts a single name and
 * then reloads through getInfo.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationEditActivity extends InventoryManagementBaseActivity {

    private WmsApi wmsApi;
    /**
     * Rebuilt from scratch on each non-empty response and handed to the adapter.
     */
    ArrayList<StorageLocation> locations;
    private TextView emptyView;
    LinearLayout llLocations;
    ProgressBar pgbLoadingItems;
    ListView lvLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Setup failures are logged rather than thrown; the list, progress bar and empty view
            // found here are used by every later method.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_location_edit);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            myToolbar.setBackgroundColor(Color.parseColor("#FFC5C5C5"));
            setSupportActionBar(myToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }


            pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);
            llLocations = (LinearLayout) findViewById(R.id.llLocations);
            lvLocations = (ListView) findViewById(R.id.lvLocations) ;
            emptyView  = (TextView) findViewById(R.id.txtEmpty);

            Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker();

            // Set screen name.
            t.setScreenName("LocationEdit");

           t.enableAdvertisingIdCollection(true);

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            logGuiEvent("");
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens in onResume, not onCreate, so the list is fetched again each time the
        // screen returns, for example after LocationAddActivity finishes.
        getInfo();
    }

    public void getInfo() {
        try {
            this.showProgressBar();
            // The empty text is hidden while loading so that it does not show next to the spinner.
            emptyView.setVisibility(LinearLayout.INVISIBLE);
            Map<String, String> webApiParams = new HashMap<String, String>();

            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String response) {
                    if (exception != null) {
                        handleApiError(exception);
                        // Only the error path hides the spinner here; on success,
                        // processResponseEvents hides it in each of its branches.
                        hideProgressBar();
                    }else {
                        processResponseEvents(response);
                    }
                }
            });
            wmsApi.post("getlocations",webApiParams);

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    public void processResponseEvents(String response) {
        try {
            emptyView.setVisibility(LinearLayout.INVISIBLE);
            // Dropping the old adapter first keeps stale rows from showing if the new response
            // fails or is empty.
            lvLocations.setAdapter(null);

            ResponseEvaluater re = new ResponseEvaluater(this, response);
            // A failed response, a missing "locations" key and an empty array all end the same
            // way, with the empty text shown and the spinner hidden.
            if (re.IsResponseSuccesfull()) {
                JSONObject jsonObject = new JSONObject(re.GetResponse());
                if (jsonObject.has("locations")) {
                    JSONArray data = jsonObject.getJSONArray("locations");
                    if (data.length() != 0) {
                        locations = new ArrayList<>();
                        // The adapter is set only after every element has been turned into a
                        // StorageLocation, so one malformed element sends control to the catch
                        // block and no rows are shown.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);

                            StorageLocation location = new StorageLocation(object);

                            locations.add(location);
                        }
                        StorageLocationListAdapter adapter = new StorageLocationListAdapter(getApplicationContext(), locations,this);
                        lvLocations.setAdapter(adapter);

                        lvLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                // The row object comes from the list at the tapped position; its
                                // id must be non-null because toString is called on it.
                                StorageLocation item = (StorageLocation) lvLocations.getItemAtPosition(position);
                                Intent intent = new Intent(LocationEditActivity.this, StorageLocationInventoryActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("locationname", item.getName());
                                extras.putString("locationid", item.getId().toString());
                                intent.putExtras(extras);
                                startActivity(intent);
                                // Finishing here removes the list from the back stack, so going
                                // back from the inventory screen does not return to this list.
                                finish();


                            }
                        });
                        this.hideProgressBar();
                    } else {
                        lvLocations.setEmptyView(emptyView);
                        emptyView.setVisibility(LinearLayout.VISIBLE);
                        this.hideProgressBar();
                    }

                } else {
                    lvLocations.setEmptyView(emptyView);
                    emptyView.setVisibility(LinearLayout.VISIBLE);
                    this.hideProgressBar();
                }
            } else {
                lvLocations.setEmptyView(emptyView);
                emptyView.setVisibility(LinearLayout.VISIBLE);
                this.hideProgressBar();
            }
        } catch (Exception ex) {
            // Any parsing failure still leaves the screen in a settled state, with the spinner
            // hidden and the empty text visible.
            lvLocations.setEmptyView(emptyView);
            emptyView.setVisibility(LinearLayout.VISIBLE);
            this.hideProgressBar();
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * The spinner and the list are swapped as a pair, so the list is hidden while loading, and
     * hideProgressBar reverses both.
     */
    public void showProgressBar(){
        try {
            pgbLoadingItems.setVisibility(ProgressBar.VISIBLE);
            lvLocations.setVisibility(LinearLayout.GONE);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void hideProgressBar() {
        try {
            pgbLoadingItems.setVisibility(ProgressBar.GONE);
            lvLocations.setVisibility(LinearLayout.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * This screen is not finished here, so its onResume refetches the list when the add screen
     * closes.
     */
    public void btnAddLocation(View view)
    {
        try {
            Intent intent = new Intent(this, LocationAddActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }

    }

    /**
     * Sends only the name, with no device or company code. The spinner shown here stays until the
     * getInfo call made after the response hides it.
     */
    public void postNewLocation(String newlocation)
    {
        try{
            this.showProgressBar();
            
            Map<String, String> webApiParams = new HashMap<String, String>();
            webApiParams.put("newlocation", newlocation);
            
            wmsApi = new WmsApi(this);
            wmsApi.setOnActionComplededListener(new IActionCompleted() {
                @Override
                public void onActionCompleted(Exception exception, String response) {
                    if (exception != null) {
                        handleApiError(exception);
                        hideProgressBar();
                    }else {
                        processResponseNewLocation(response);
                    }
                }
            });
            wmsApi.post("newlocation",webApiParams);

        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
            hideProgressBar();
        }
    }

    public void processResponseNewLocation(String response) {
        try {
            ResponseEvaluater re = new ResponseEvaluater(this, response);
            if (!re.IsResponseSuccesfull()) {
                JSONObject json = new JSONObject(response);
                if (json.has("error")){
                    CharSequence text = getString(R.string.oopserror) + ": " + json.getString("error") ;
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }else {
                    CharSequence text = getString(R.string.oopserror);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // The list is reloaded after both success and failure; getInfo shows the spinner again
            // until the new list arrives.
            getInfo();
        } catch (Exception ex) {
            // Reached when the failure response is not valid JSON; the spinner is hidden and no
            // reload happens.
            this.hideProgressBar();
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void onHelpClick(MenuItem item)
    {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://wms-help.example/faq/#createstoragelocation"));
            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    /**
     * Returning true makes the inflated help menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item, including the up
            // button, goes to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
