/*
 * Wraps one private SharedPreferences file, named by a string resource, behind a single shared
 * instance. getInstance creates that instance on its first call, and later calls return it
 * regardless of the context passed. Every put method writes through one shared editor and commits
 * synchronously, so the value is stored by the time the call returns. The getters return the
 * stored value, or the default when the key is absent: the one-argument forms use "", 0 or false.
 */
package org.torteren.enablevaani.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.torteren.enablevaani.R;

public class AppSharedPreference {

    /**
     * Held for the life of the process once created.
     */
    private static AppSharedPreference appSharedPreference;
    private SharedPreferences sharedPreferences;
    /**
     * One editor reused for every write; each put commits only its own change.
     */
    private SharedPreferences.Editor prefsEditor;
    private AppSharedPreference(Context context) {
        // MODE_PRIVATE limits the file to this application.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferanceKey), Context.MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
    }
    public static AppSharedPreference getInstance(Context context){
        // Only the first caller's context is used to open the file.
        if(appSharedPreference == null){
            appSharedPreference = new AppSharedPreference(context);
        }
        return appSharedPreference;
    }

    public void putString(String key, String value){
        prefsEditor.putString(key, value);
        // commit writes synchronously on the calling thread.
        prefsEditor.commit();
    }
    public String getString(String key){
        if(sharedPreferences != null)
            return sharedPreferences.getString(key,"");
        return "";
    }
    public String getString(String key, String defValue){
        if(sharedPreferences != null)
            return sharedPreferences.getString(key, defValue);
        return defValue;
    }
    public void putInt(String key, int value){
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }
    public int getInt(String key){
        if(sharedPreferences != null)
            return sharedPreferences.getInt(key,0);
        return 0;
    }
    public int getInt(String key, int defValue){
        if(sharedPreferences != null)
            return sharedPreferences.getInt(key,defValue);
        return defValue;
    }
    public void putBoolean(String key, boolean value){
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }
    public boolean getBoolean(String key){
        if(sharedPreferences != null)
            return sharedPreferences.getBoolean(key,false);
        return false;
    }
    public boolean getBoolean(String key, boolean defValue){
        if(sharedPreferences != null)
            return sharedPreferences.getBoolean(key,defValue);
        return defValue;
    }
}
