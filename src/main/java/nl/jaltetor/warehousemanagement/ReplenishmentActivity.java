/*
 * Shows a replenishment advice text fetched from the server and lets the user share it as plain
 * text. onCreate builds the screen and starts the request. getReplenishmentAdvice posts it through
 * WmsApi and passes the result to processResponseEvents, which checks it with ResponseEvaluater
 * and fills the label. showProgressBar and hideProgressBar bracket the request and disable sharing
 * while it runs, and shareString carries the received advice to btnShareClick.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.json.JSONObject;

public class ReplenishmentActivity extends InventoryManagementBaseActivity {

	private ProgressBar pgbLoadingItems;
	private WmsApi wmsApi;
	private TextView lblReplenishmentAdvice;
	private ImageButton btnShare;
	private String shareString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_replenishment);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setBackgroundColor(Color.parseColor("#FF963710"));
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			subscription20Required();

			lblReplenishmentAdvice = (TextView) findViewById(R.id.lblReplenishmentAdvice);
			btnShare = (ImageButton) findViewById(R.id.btnShare);
			pgbLoadingItems = (ProgressBar) findViewById(R.id.pgbLoadingItems);
			
			getReplenishmentAdvice();

			// shareString stays empty until processResponseEvents stores a received advice; while
			// it is empty, btnShareClick shows a toast instead of sharing.
			shareString = "";

			Tracker mTracker = ((AnalyticsApplication) this.getApplication()).getDefaultTracker();
			mTracker.setScreenName("ReplenishmentActivity");
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());

			logGuiEvent("");
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(this, ex);
		}
	}

	/**
	 * Gets the advice
	 */
	public void getReplenishmentAdvice() {
		try {
			showProgressBar();
			HashMap<String, String> parameters = new HashMap<String, String>();

			wmsApi = new WmsApi(this);
			// The listener is registered before post so the result reaches this screen. On an
			// error only the spinner is hidden, so the advice label stays hidden. A result goes to
			// processResponseEvents, which hides the spinner on each of its paths.
			wmsApi.setOnActionComplededListener(new IActionCompleted() {

				@Override
				public void onActionCompleted(Exception e, String actionResult) {
					if (e != null) {
						handleApiError(e);
						hideProgressBar();
					}
					else {
						processResponseEvents(actionResult);
					}
				}
			});
			wmsApi.post("getreplenishmentadvice", parameters);
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(this, ex);
			hideProgressBar();
		}
	}

	public void processResponseEvents(String result) {
		try {
			// A null result is only logged; ResponseEvaluater then marks it as failed, so the
			// unable-to-advise text is shown.
			if (result == null) {
				ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents result is null");
			}
			lblReplenishmentAdvice.setVisibility(View.GONE);
			ResponseEvaluater responseEvaluater = new ResponseEvaluater(this, result);
			// Success needs the reply's error field to be JSON null and its status to be ok, for
			// example {"error":null,"status":"ok","replenishmentadvice":"..."}.
			if (responseEvaluater.IsResponseSuccesfull()) {
				// The body is parsed a second time here because ResponseEvaluater exposes only the
				// raw string, not its parsed object.
				JSONObject jobj = new JSONObject(responseEvaluater.GetResponse());
				if (jobj.has("replenishmentadvice")) {
					lblReplenishmentAdvice.setText(jobj.getString("replenishmentadvice"));
					shareString = jobj.getString("replenishmentadvice");
					hideProgressBar();
					lblReplenishmentAdvice.setVisibility(View.VISIBLE);
				}
				else {
					// A successful reply without an advice field still shows the generic message,
					// and the log gets the warning, error and raw reply text.
					hideProgressBar();
					lblReplenishmentAdvice.setText(getString(R.string.unabletogivereplenishmentadvice));
					lblReplenishmentAdvice.setVisibility(View.VISIBLE);
					ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents no replenishmentadvice - " + responseEvaluater.getStatusMessage());
				}
			}
			else {
				hideProgressBar();
				lblReplenishmentAdvice.setText(getString(R.string.unabletogivereplenishmentadvice));
				lblReplenishmentAdvice.setVisibility(View.VISIBLE);
				ErrorLogger.getInstance().LogMessage(this, getClass().getSimpleName() + " - processResponseEvents - " + responseEvaluater.getStatusMessage());
			}
		}
		catch (Exception ex) {
			hideProgressBar();
			lblReplenishmentAdvice.setText(getString(R.string.unabletogivereplenishmentadvice));
			lblReplenishmentAdvice.setVisibility(View.VISIBLE);
			ErrorLogger.getInstance().LogException(this, ex);
		}
	}

	public void showProgressBar() {
		try {
			pgbLoadingItems.setVisibility(View.VISIBLE);
			// Sharing is disabled and the previous advice hidden while a request runs;
			// hideProgressBar re-enables sharing but leaves the label's visibility to its caller.
			btnShare.setEnabled(false);
			lblReplenishmentAdvice.setVisibility(View.GONE);
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(this, ex);
		}
	}

	public void hideProgressBar() {
		try {
			pgbLoadingItems.setVisibility(View.GONE);
			btnShare.setEnabled(true);
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(this, ex);
		}
	}

	public void btnShareClick(View view) {
		try {
			// share activity here
			if (!shareString.equalsIgnoreCase("")) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				// Wrapping the send intent in a chooser lets the user pick the receiving app each
				// time.
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			}
			else {
				Toast.makeText(this, getString(R.string.unabletogivereplenishmentadvice), Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(this, ex);
		}
	}
}
