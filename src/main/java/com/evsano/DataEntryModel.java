/*
 * Maps one row of a SQLite table to a map from column name to value, keyed by a primary key column
 * of type PKClass. Rows are read through loadFromCursor, which stores each column as the cursor's
 * string, so the typed getters parse from string forms. Rows are written with insert-or-replace
 * from toContentValues. getPk chooses Integer or String conversion from the type argument of the
 * subclass's generic superclass, so it needs a subclass that fixes PKClass. Table, column and
 * ordering names are concatenated into SQL; only key values are bound as arguments.
 */
package com.evsano;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// PKClass type must implement "toString()"
public class DataEntryModel<PKClass> {

    protected SQLiteOpenHelper m_db;
    protected Map<String, Object> m_fields = new FieldMap();
    /**
     * When true, saveToDB copies the new row id into the primary key field if that field was
     * unset.
     */
    protected boolean m_autoPk = true; // Stabilisce se la chiave primaria viene assegnata automaticamente o no
    protected Class<PKClass> m_pkClass;

    protected String m_tableName;
    protected String m_primaryKey;

    public DataEntryModel(SQLiteOpenHelper db, String tableName, String primaryKey) {
        m_db = db;
        m_tableName = tableName;
        m_primaryKey = primaryKey;
    }

    public String getTableName() {
        return m_tableName;
    }

    public void setTableName(String tableName) {
        this.m_tableName = tableName;
    }

    public String getPrimaryKey() {
        return m_primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.m_primaryKey = primaryKey;
    }

    public boolean isAutoPk() {
        return m_autoPk;
    }

    /**
     * Works only on an instance of a subclass that declares a concrete type argument, such as
     * extends DataEntryModel<Integer>; on a direct instance the superclass is not parameterized
     * and the cast throws ClassCastException.
     */
    public Class<PKClass> getTypeParameterClass(){
        Type type = getClass().getGenericSuperclass();
        ParameterizedType paramType = (ParameterizedType) type;
        return (Class<PKClass>) paramType.getActualTypeArguments()[0];
    }


    public void setAutoPk(boolean autoPk) {
        m_autoPk = autoPk;
    }

    public Map<String, Object> getFields() {
        return m_fields;
    }

    public void setFields(Map<String, Object> fields) {
        m_fields = fields;
    }

    public void clear() {
        m_fields = new FieldMap();
    }

    /**
     * The final valueOf on the string form decides the result whatever the type check found. An
     * Integer 42 and the string "42" both give 42, while "4.2", a missing key or a null value (its
     * NullPointerException is swallowed) return defaultValue.
     */
    public Integer getAsInteger(String key, Integer defaultValue) {
        Integer res = null;
        try {
            if (m_fields.get(key).getClass().equals(Integer.class)) {
                res = (Integer) m_fields.get(key);
            }
            res = Integer.valueOf(m_fields.get(key).toString());
        }
        catch (Exception e) {
        }
        return res == null ? defaultValue : res;
    }

    /**
     * Parses the string form just as getAsInteger does, so a Long row id stored by saveToDB reads
     * back, and "abc" returns defaultValue.
     */
    public Long getAsLong(String key, Long defaultValue) {
        Long res = null;
        try {
            if (m_fields.get(key).getClass().equals(Integer.class)) {
                res = ((Integer) m_fields.get(key)).longValue();
            }
            res = Long.valueOf(m_fields.get(key).toString());
        }
        catch (Exception e) {
        }
        return res == null ? defaultValue : res;
    }

    /**
     * A missing key or null value makes toString throw, and the swallowed exception leads to
     * defaultValue.
     */
    public String getAsString(String key, String defaultValue) {
        String res = null;
        try {
            res = m_fields.get(key).toString();
        }
        catch (Exception e) {
        }
        return res == null ? defaultValue : res;
    }

    /**
     * The string form is parsed last, so "3" gives 3.0 and "1e3" gives 1000.0; text that is not a
     * number returns defaultValue.
     */
    public Double getAsDouble(String key, Double defaultValue) {
        Double res = null;
        try {
            if (m_fields.get(key).getClass().equals(Double.class)) {
                res = (Double) m_fields.get(key);
            }
            else if (m_fields.get(key).getClass().equals(Integer.class)) {
                res = Double.valueOf((Integer)m_fields.get(key));

            }
            res = Double.valueOf(m_fields.get(key).toString());
        }
        catch (Exception e) {
        }
        return res == null ? defaultValue : res;
    }

    /**
     * Loads only the first matching row and reports whether a primary key can be read afterwards;
     * a null primaryKey throws at toString before any query.
     */
    public boolean loadFromDB(PKClass primaryKey)
    {
        clear();

        SQLiteDatabase db = m_db.getReadableDatabase();
        String sql = "select * from " + m_tableName + " where " + m_primaryKey + "=?";

        Cursor cursor = db.rawQuery(sql, new String[] {primaryKey.toString()});
        if (cursor.moveToNext()) {
            loadFromCursor(cursor);
        }
        cursor.close();

        // With no matching row the map is empty after clear, so getPk is null and the result is
        // false.
        return getPk() != null;
    }

    /**
     * Each column is stored as the cursor's string, so an integer 5 becomes "5"; a column whose
     * read fails is printed and left out of the map.
     */
    public void loadFromCursor(Cursor cursor)
    {
        clear();

        for (int n=0; n<cursor.getColumnCount(); n++) {
            try {
                m_fields.put(cursor.getColumnName(n), cursor.getString(n));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The instantiator class needs an accessible no-argument constructor; each row becomes a new
     * object, and rows whose instantiation fails are skipped. orderBy is appended to the SQL as
     * given.
     */
    public <T extends DataEntryModel> List<T> getAll(Class<T> instantiator, String orderBy)
    {
        List<T> res = new ArrayList<T>();

        String sql = "select * from " + m_tableName;
        if (utils.isNotBlank(orderBy))
        {
            sql += " order by " + orderBy;
        }

        SQLiteDatabase db = m_db.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            try {
                T obj = instantiator.newInstance();
                obj.loadFromCursor(cursor);
                res.add(obj);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return res;
    }

    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        // Every non-null value goes in as its string form; the column's type affinity in SQLite
        // then decides how it is stored.
        for (Map.Entry<String, Object> entry : m_fields.entrySet()) {
            // Null values must be inserted as "null"
            if (entry.getValue() != null) {
                values.put(entry.getKey().toString(), entry.getValue().toString());
            }
            else {
                values.putNull(entry.getKey().toString());
            }
        }

        return values;
    }

    /**
     * With CONFLICT_REPLACE, a row that collides on the primary key or another unique constraint
     * is deleted and the new one inserted; insertWithOnConflict returns the row id, or -1 on
     * failure. Any exception is printed and null returned.
     */
    public PKClass saveToDB()
    {
        try {
            SQLiteDatabase db = m_db.getWritableDatabase();

            long pkValue = db.insertWithOnConflict(m_tableName, null, toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

            // Sett automatically the primary key field
            if (m_autoPk && m_fields.get(m_primaryKey) == null && pkValue != -1)
            {
                // The row id is stored as a Long. Example: a new row with no key gets id 7, the
                // field becomes 7L, and getPk on an Integer-keyed subclass reads it back as 7
                // through its string form.
                m_fields.put(m_primaryKey, pkValue);
            }

            return getPk();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes every row whose key column equals the key's string form; nothing happens if none
     * match.
     */
    public void deleteFromDB(PKClass key)
    {
        SQLiteDatabase db = m_db.getWritableDatabase();
        String sql = "delete from " + m_tableName + " where " + m_primaryKey + "=?";
        db.execSQL(sql, new String[] {key.toString()});
    }

    public void deleteFromDB()
    {
        // An unsaved object, whose key is missing or blank, issues no delete.
        if (!utils.isBlank(getAsString(getPrimaryKey(), ""))) {
            deleteFromDB(getPk());
        }
    }


    /**
     * Integer as the type argument uses getAsInteger; any other type reads the key as a String.
     * Type lookup or conversion failures are printed and give null.
     */
    public PKClass getPk() {
        PKClass res = null;
        try {
            if (getTypeParameterClass() == Integer.class) {
                res = (PKClass)getAsInteger(m_primaryKey, null);
            }
            else {
                res = (PKClass)getAsString(m_primaryKey, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void set(String key, Object value) {
        m_fields.put(key, value);
    }

    public Object get(String key) {
        return m_fields.get(key);
    }

    /**
     * An inner class, so each map holds a reference to the model that created it; it adds no
     * behaviour to HashMap.
     */
    public class FieldMap extends HashMap<String, Object> {

    }

}
