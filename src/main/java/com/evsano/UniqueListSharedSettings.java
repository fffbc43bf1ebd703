package com.evsano;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of unique strings kept under one key of a SharedPreferences file, as a JSON array, so any
 * character can appear in an item. Each change is saved at once.
 */
public class UniqueListSharedSettings {
    private SharedPreferences m_prefs;
    private String m_key;
    private List<String> m_items;

    public UniqueListSharedSettings(Context context, String prefsName, String key) {
        m_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        m_key = key;
        m_items = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(m_prefs.getString(m_key, "[]"));
            for(int i=0; i<array.length(); i++) m_items.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An item already in the list is not added again.
     */
    public void add(String item) {
        if(m_items.contains(item)) return;
        m_items.add(item);
        save();
    }

    /**
     * Returns a copy in insertion order.
     */
    public List<String> getItems() {
        return new ArrayList<String>(m_items);
    }

    public void clear() {
        m_items.clear();
        save();
    }

    private void save() {
        m_prefs.edit().putString(m_key, new JSONArray(m_items).toString()).commit();
    }
}
