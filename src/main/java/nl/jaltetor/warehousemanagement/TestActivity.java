/*
 * A test screen whose button handlers change connection settings in SettingsProvider: two store
 * useHttp as true or false, and a third flips useTestAPI. Any failure while writing a setting is
 * logged through ErrorLogger rather than thrown.
 */
package nl.jaltetor.warehousemanagement;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    public void onButtonHttpClick(View view){
        try {
            SettingsProvider.getInstance(this).setSettingBool("useHttp", true);
        } catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void onButtonHttpsClick(View view){
        try {
            SettingsProvider.getInstance(this).setSettingBool("useHttp", false);
        } catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

    public void onButtonTestAPIClick(View view){
        try {
            // A useTestAPI value that was never set reads as false, so the first tap turns it on
            // and each later tap inverts it.
            Boolean useTestAPIValue = SettingsProvider.getInstance(this).getSettingBool("useTestAPI", false);
            if (useTestAPIValue == false){
                SettingsProvider.getInstance(this).setSettingBool("useTestAPI", true);
            } else {
                SettingsProvider.getInstance(this).setSettingBool("useTestAPI", false);
            }
        } catch (Exception ex){
            ErrorLogger.getInstance().LogException(this, ex);
        }
    }

}
