package com.evsano;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of unique strings kept under one key of a SharedPreferences file, as a JSON array, so any
 * character can appear in an item. The list is read again on every call, so instances on the same
 * key see each other's changes; an add is saved at once.
 */
public class UniqueListSharedSettingsV2 {
    private SharedPreferences m_prefs;
    private String m_key;

    public UniqueListSharedSettingsV2(Context context, String prefsName, String key) {
        m_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        m_key = key;
    }

    /**
     * An item already in the list is not added again.
     */
    public void add(String item) {
        List<String> items = getItems();
        if(items.contains(item)) return;
        items.add(item);
        m_prefs.edit().putString(m_key, new JSONArray(items).toString()).commit();
    }

    public boolean contains(String item) {
        return getItems().contains(item);
    }

    /**
     * Returns the items in insertion order.
     */
    public List<String> getItems() {
        List<String> items = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(m_prefs.getString(m_key, "[]"));
            for(int i=0; i<array.length(); i++) items.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
