/*
 * Shows a first-run agreement screen and records the choice. A stored
 * "Firsttimeapplicationrunning2" of false sends the user straight on to MainActivity. Agreeing
 * stores that flag; disagreeing only closes the screen, so it appears again next launch. It also
 * installs a process-wide crash handler that logs, then passes on.
 */
package nl.jaltetor.warehousemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class IntroductionActivity extends AppCompatActivity {
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setBackgroundColor(Color.parseColor("#FF0090E3"));
        setSupportActionBar(myToolbar);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Introduction");
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Replaces the default handler for every thread in the process, not just this activity. It
        // logs, then hands on to the process's own handler, which ends the process.
        if (InventoryManagementBaseActivity.processHandler == null) InventoryManagementBaseActivity.processHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Non-Exception throwables, such as Errors, are wrapped so the logger always gets
                // an Exception.
                ErrorLogger.getInstance().LogException(getParent(), ex instanceof Exception ? (Exception) ex : new Exception(ex));
                // processHandler is saved only while it is null, so a later onCreate keeps the
                // first handler. Without that check the handler would chain to an earlier copy of
                // itself.
                if (InventoryManagementBaseActivity.processHandler != null) InventoryManagementBaseActivity.processHandler.uncaughtException(thread, ex);
            }
        });

        SettingsProvider sp = SettingsProvider.getInstance(this);
        // Defaults to true, so a fresh install shows this screen.
        if(!sp.getSettingBool("Firsttimeapplicationrunning2", true)){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    public void iAgree(View view){
        SettingsProvider sp = SettingsProvider.getInstance(this);
        // Storing false makes onCreate skip this screen on every later launch.
        sp.setSettingBool("Firsttimeapplicationrunning2", false);

        Intent intent = new Intent(IntroductionActivity.this, MainActivity.class);
        startActivity(intent);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Privacy Statement").setAction("Agree").setLabel("1").setValue(1).build());
        finish();
    }

    public void iDisAgree(View view){
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Privacy Statement").setAction("Disagree").setLabel("0").setValue(0).build());
        finish();
    }
}
