/*
 * Stores and reads the app's preferences in one private SharedPreferences file named by a string
 * resource. A single shared instance comes from getInstance, which also swaps in the given
 * activity as the context every later call uses, so each caller passes itself before reading or
 * writing. Writes use apply. Lists are kept as strings made by ObjectSerializer, and the company
 * code falls back to the device's Android ID the first time it is read.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsProvider {
    private static SettingsProvider _instance;
    /**
     * Static, and replaced on every getInstance call; all reads and writes go through whichever
     * activity was passed last.
     */
    private static Activity _activity;

    private SettingsProvider() {

    }

    /**
     * Creates the single instance on the first call only, but updates the stored activity on every
     * call, even when the instance already exists.
     */
    public static SettingsProvider getInstance(Activity activity) {
        if (_instance == null)
            _instance = new SettingsProvider();

        _activity = activity;
        return _instance;
    }

    /**
     * With no stored code, the Android ID is used and saved, so later reads return the same value;
     * any exception is logged and null is returned.
     */
    public String getCompanyCode() {
        try {
            String companyCode = getSettingString("companyCode");
            if (companyCode == null) {
                companyCode = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                this.setCompanyCode(companyCode);
            }
            return companyCode;
        } catch (Exception e) {
            ErrorLogger.getInstance().LogException(_activity, e);
            return null;
        }
    }

    public void setCompanyCode(String companyCode) {
        this.setSetting("companyCode", companyCode);
    }

    public void setSetting(String key, String value) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory copy at once, so an immediate read sees the value, and
        // writes to disk later.
        editor.apply();
    }

    public String getSettingString(String key) {
        return getSettingString(key, null);
    }

    public String getSettingString(String key, String defaultValue) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }


    public void setSettingInt(String key, Integer value) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public Integer getSettingInt(String key) {
        // A missing key reads as 0.
        return getSettingInt(key, 0);
    }

    public Integer getSettingInt(String key, Integer defaultValue) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        // The Integer default is unboxed by getInt, so passing null throws NullPointerException;
        // the same holds for the Boolean and Integer values given to the bool and int methods.
        return prefs.getInt(key, defaultValue);
    }

    public void setSettingLong(String key, Long value) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public Long getSettingLong(String key) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        // A missing key reads as 0.
        return prefs.getLong(key, 0);
    }


    public void setSettingBool(String key, Boolean value) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public Boolean getSettingBool(String key, Boolean defaultvalue) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultvalue);
    }

    public Boolean isSet(String key) {
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
        // True for any stored value under the key, whatever its type.
        return prefs.contains(key);
    }


    public void setStringArray(String key, ArrayList<String> list) {
        try {
            SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The list is stored as a string; if serializing fails, the exception is printed and
            // nothing is written, so any earlier value stays.
            editor.putString(key, ObjectSerializer.serialize(list));
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public ArrayList<String> getSettingStringArray(String key) {
        ArrayList<String> list = null;
        try {
            SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
            // The cast is unchecked, so element types are not verified here; a missing key or a
            // failed decode is printed and null is returned.
            list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(key, null));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }


    public void setSettingIntegerArray(String key, ArrayList<Integer> list) {
        try {
            SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, ObjectSerializer.serialize(list));
            editor.apply();
        } catch (Exception e) {
            // Failures go to ErrorLogger here, unlike setStringArray, which only prints them.
            ErrorLogger.getInstance().LogException(_activity, e);
        }

    }

    public ArrayList<Integer> getSettingIntegerArray(String key) {
        ArrayList<Integer> list = null;
        try {
            SharedPreferences prefs = _activity.getSharedPreferences(_activity.getString(R.string.preferences_name), _activity.MODE_PRIVATE);
            // Returns null when the key is missing or the stored text does not deserialize; both
            // failures are logged.
            list = (ArrayList<Integer>) ObjectSerializer.deserialize(prefs.getString(key, null));

        } catch (IOException e) {
            ErrorLogger.getInstance().LogException(_activity, e);
        } catch (Exception ex) {
            ErrorLogger.getInstance().LogException(_activity, ex);
        }
        return list;
    }


}
