/*
 * Extends JSONObject with getters that treat missing and JSON-null values alike. It also converts
 * nested objects to this type and expands tabular column/row JSON into an array of objects.
 */
package com.evsano;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("unchecked")
public class JSONObjectEx extends JSONObject
{
	public JSONObjectEx()
	{
		super();
	}

	public JSONObjectEx(Map copyFrom)
	{
		super(copyFrom);
	}

	public JSONObjectEx(JSONTokener readFrom) throws JSONException
	{
		super(readFrom);
	}

	public JSONObjectEx(JSONObject copyFrom) throws JSONException
	{
		// Serializes and reparses the source, so the copy shares no nested objects with the
		// original.
		super(copyFrom.toString());
	}

	public JSONObjectEx(String json) throws JSONException
	{
		super(json);
	}

	public JSONObjectEx(JSONObject copyFrom, String[] names) throws JSONException
	{
		super(copyFrom, names);
	}
	
	/**
	 * isNull is true both for a missing key and for an explicit JSON null, and both give null
	 * here.
	 */
	public String nullOrString(String key)
	{
		if (isNull(key) == true)
			return null;
		else
			return optString(key);
	}
	
	public String emptyOrString(String key)
	{
		if (isNull(key) == true)
			return "";
		else
			return optString(key);
	}
	
	/**
	 * Returns null when the key is missing or its value is not an object. A reparse failure also
	 * returns null after printing the stack trace.
	 */
	public JSONObjectEx optJSONObjectEx(String key)
	{
		JSONObject object = optJSONObject(key);
		if (object == null)
			return null;
		
		JSONObjectEx res = null;
		try
		{
			res = new JSONObjectEx(object.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * For example, {"columns":["id","name"],"rows":[[1,"a"],[2,"b"]]} gives
	 * [{"id":1,"name":"a"},{"id":2,"name":"b"}]. A row with fewer values than columns throws
	 * inside get, so that row is skipped.
	 */
	public static JSONArray decodeCSVJson(JSONObject obj)
	{
		JSONArray arr = new JSONArray();
		
		JSONArray cols = obj.optJSONArray("columns");
		JSONArray rows = obj.optJSONArray("rows");
		if (cols != null && rows != null)
		{
			for (int i = 0; i < rows.length(); i++)
			{
				try
				{
					JSONObject newObj = new JSONObject();
					JSONArray row = rows.optJSONArray(i);
			
					for (int r = 0; r < cols.length(); r++)
					{
						String colName = cols.optString(r);
						newObj.put(colName, row.get(r));
					}
					
					arr.put(newObj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return arr;
	}
}
