package com.evsano;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map over a FieldsMap. The typed getters catch every exception, so a missing, null or
 * unconvertible value yields the given default.
 */
public class FieldsMapModel implements Map
{
	/**
	 * Storage of fields
	 */	
	protected FieldsMap m_fields = new FieldsMap();
	
	/**
	 * Constructor
	 */
	public FieldsMapModel()
	{
	}
	
	/**
	 * Constructor.
	 * Inits with external fields object
	 * @param map
	 */
	public FieldsMapModel(Map map)
	{
		m_fields = new FieldsMap(map);
	}
	
	/**
	 * Returns object
	 * @param key
	 * @return
	 */
	public Object get(String key)
	{
		return m_fields.get(key);
	}
	
	/**
	 * Sets a field in storage
	 * @param key
	 * @param value
	 * @return old value
	 */
	public Object set(String key, Object value)
	{
		return put(key, value);
	}
	
	/**
	 * Sets a field in storage
	 * @param key
	 * @param value
	 * @return old value
	 */
	public Object put(String key, Object value)
	{
		// The old value is read before overwriting, as the Map.put contract requires.
		Object oldValue = m_fields.get(key);
		m_fields.put(key, value);
		return oldValue;		
	}
	
	/**
	 * Cast the object to boolean
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Boolean getAsBoolean(String key,boolean defaultValue)
	{
		Boolean ret = null;
		
		try
		{
			// A null value throws on getClass and the catch returns defaultValue.
			if(m_fields.get(key).getClass().equals(Integer.class))
			{
				// Any nonzero integer, negative included, counts as true.
				ret =  ((Integer)m_fields.get(key)).intValue()==0 ? false:true; 
			}
			else if(m_fields.get(key).getClass().equals(Boolean.class))
			{
				ret = (Boolean)m_fields.get(key); 
			}		
			else if(m_fields.get(key).getClass().equals(String.class))
			{
				// The match ignores case: "true" or "y" give true. Any other string gives false,
				// not the default.
				String txt = ((String)m_fields.get(key)).toUpperCase(); 
				ret = txt.equals("TRUE") || txt.equals("Y") ? true:false;
				
			}
		}
		catch(Exception e) {}
		// Other types, such as Long, leave ret null and fall back to defaultValue.
		return ret==null?defaultValue:ret;		
	}

	/**
	 * Cast the object to double
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Double getAsDouble(String key,Double defaultValue)
	{
		Double ret = null;
		
		try
		{
			if(m_fields.get(key).getClass().equals(Double.class))
			{
				ret = (Double) m_fields.get(key);
			}
			else if(m_fields.get(key).getClass().equals(Integer.class))
			{
				ret =  (double)((Integer)m_fields.get(key)).intValue();
			}
			ret = Double.valueOf(m_fields.get(key).toString());
		}
		catch(Exception e) {}
		return ret==null?defaultValue:ret;		
	}
	/**
	 * @return fields
	 */
	public FieldsMap getFields()
	{
		return m_fields;
	}
	
	/**
	 * Initialize storage with existent values
	 * @param map
	 */
	public void setFields(Map map)
	{
		m_fields = new FieldsMap(map);
	}

	/**
	 * Returns size of storage
	 */
	@Override
	public int size()
	{
		return m_fields.size();
	}

	/**
	 * Returns if the storage is empty
	 */
	@Override
	public boolean isEmpty()
	{
		return m_fields.isEmpty();
	}

	/**
	 * Returns if the key exists
	 */
	@Override
	public boolean containsKey(Object key)
	{
		return m_fields.containsKey(key);
	}

	/**
	 * Returns if contains value by value
	 */
	@Override
	public boolean containsValue(Object value)
	{
		return m_fields.containsValue(value);
	}

	/**
	 * Returns the value by key
	 */
	@Override
	public Object get(Object key)
	{
		// Non-String keys are looked up by toString(), so Integer 5 reads field "5". A null key
		// throws NullPointerException.
		return get(key.toString());
	}

	/**
	 * Sets the value by key in storage
	 */
	@Override
	public Object put(Object key, Object value)
	{
		return put(key.toString(),value);
	}
	
	/**
	 * Removes a field in storage
	 */
	@Override
	public Object remove(Object key)
	{
		// The key is passed on unchanged here, while get and put convert it with toString().
		return m_fields.remove(key);
	}

	/**
	 * Puts a map into the fields 
	 */
	@Override
	public void putAll(Map map)
	{
		m_fields.putAll(map);
	}
	/**
	 * Removes all fields
	 */
	@Override
	public void clear()
	{
		// Storage is replaced, not emptied, so a FieldsMap taken earlier from getFields keeps its
		// entries.
		m_fields = new FieldsMap();
	}

	/**
	 * Key list
	 */
	@Override
	public Set keySet()
	{
		return m_fields.keySet();
	}

	/**
	 * Returns the values list
	 */
	@Override
	public Collection values()
	{
		return m_fields.values();
	}
	/**
	 * Returns entry list
	 */
	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet()
	{
		return m_fields.entrySet();
	}

	public Integer getAsInteger(String key,Integer defaultValue)
	{
		Integer ret = null;
		
		try
		{
			// Other types go through toString(), so "42" gives 42, while "4.2" or a number past
			// the int range returns defaultValue.
			if(m_fields.get(key).getClass().equals(Integer.class))
			{
				ret = (Integer) m_fields.get(key);
			}
			else
			{
				ret = Integer.valueOf(m_fields.get(key).toString());
				
			}
		}
		catch(Exception e) {}
		return ret==null?defaultValue:ret;		
	}

	public Date getAsDate(String key,Date defaultValue)
	{
		Date ret = null;
		
		try
		{
			if(m_fields.get(key) instanceof Date )
			{
				ret = (Date)m_fields.get(key);
			}
			else
			{
				String txt = getAsString(key, "");
				
				// Text of 19 or more characters is parsed with date and time, shorter text as a
				// date only. A missing value gives "", which fails to parse and returns the
				// default.
				if(txt.length()>=19)
				{
					// A new formatter is built on each call because SimpleDateFormat is not
					// thread-safe.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 	
					ret = dateFormat.parse(txt);	
				}
				else
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 	
					ret = dateFormat.parse(txt);	
				}
				
			}
		}
		catch(Exception e) {}
		return ret==null?defaultValue:ret;		

	}

	public Long getAsLong(String key,Long defaultValue)
	{
		Long ret = null;
		
		try
		{
			if(m_fields.get(key).getClass().equals(Integer.class))
			{
				ret = Long.valueOf(((Integer) m_fields.get(key)).longValue());
			}
			ret = Long.valueOf(m_fields.get(key).toString());
		}
		catch(Exception e) {}
		return ret==null?defaultValue:ret;		
	}

	public String getAsString(String key,String defaultValue)
	{
		String ret = null;
		
		try
		{
			ret = m_fields.get(key).toString();
		}
		catch(Exception e) {}
		return ret==null?defaultValue:ret;				
	}
	public JSONObject getAsJSONObject(String key,JSONObject defaultValue)
	{
		JSONObject jObject = null;
		
		// The value is turned into text and parsed again, so a stored JSONObject comes back as a
		// new object.
		String txt = getAsString(key, null);		
		try
		{
			jObject  = new JSONObject(txt);
		} catch (Exception e) {}
		return jObject!=null?jObject:defaultValue;
	}
	public JSONArray getAsJSONArray(String key,JSONArray defaultValue)
	{
		JSONArray jArray = null;
		
		String txt = getAsString(key, null);		
		try
		{
			jArray  = new JSONArray(txt);
		} catch (Exception e) {}
		return jArray!=null?jArray:defaultValue;
	}

	/**
	 * Retorna o model em formato JSON
	 * @return
	 */
	public JSONObject toJSON() 
	{
		return getFields().toJSON();
	}
}
