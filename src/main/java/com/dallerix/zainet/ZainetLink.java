/*
 * Holds one link parsed from a JSON object. loadFromJSONObject fills the string fields, the
 * authentication flag, the folder list and a map from filter keys to lists of strings. The
 * LINKTYPE constants are the link-type strings, declared alongside the parsed fields.
 */
package com.dallerix.zainet;

import com.evsano.JSONObjectEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZainetLink
{

    public String	  targetUrl;
    public String	  targetType;
    public String	  linkTitle;
    public String	  iconUrl;
    public String     risorsaId;
    public String     areaId;
    public String     eventoId;
    public String     androidAppId;
    public Boolean	  requiresAuth;
    public ArrayList<String> folders = new ArrayList<>();
    public HashMap<String, List<String>> filtro_risorse = new HashMap<>();


    public String     style;
    public String testo;


    /**
     * Reads each string with emptyOrString. The JSON keys do not always match the field names in
     * case or spelling, for example "linktitle" and "areaid". The method can be called again on
     * the same object.
     */
    public void loadFromJSONObject(JSONObjectEx obj)
    {
        this.targetUrl               = obj.emptyOrString("target_url");
        this.targetType              = obj.emptyOrString("target_type");
        this.linkTitle               = obj.emptyOrString("linktitle");
        this.iconUrl                 = obj.emptyOrString("linkicon");
        this.risorsaId               = obj.emptyOrString("risorsaId");
        this.areaId                  = obj.emptyOrString("areaid");
        this.eventoId                = obj.emptyOrString("eventoid");
        this.androidAppId            = obj.emptyOrString("android_appid");
        this.style                   = obj.emptyOrString("style");
        this.testo                   = obj.emptyOrString("testo");




        // When "requires_auth" is absent, the flag defaults to false rather than staying null.
        requiresAuth              = obj.optBoolean("requires_auth", false);
        //folders
        folders.clear();
        // folders is cleared first, so a reload replaces the list. If "folders" is missing or is
        // not an array, the list is left empty.
        JSONArray array = obj.optJSONArray("folders");
        if (array != null)
        {
            for (int i=0; i<array.length(); i++)
            {
                folders.add(array.optString(i));
            }
        }

        // Unlike folders, this map is not cleared. A second load adds new keys and overwrites only
        // the keys that repeat.
        JSONObject filtroJsonObj = obj.optJSONObject("filtro_risorse");
        if (filtroJsonObj != null)
        {


            Iterator<String> keys = filtroJsonObj.keys();

            while(keys.hasNext()) {
                try
                {
                    String key = keys.next();
                    // If a key's value is not an array, optJSONArray returns null and arr.length()
                    // throws. The catch then skips that key without adding it.
                    JSONArray arr = filtroJsonObj.optJSONArray(key);

                    ArrayList<String> valueArr = new ArrayList<>();
                    for (int i = 0;i<arr.length();i++)
                    {
                        valueArr.add(arr.optString(i));
                    }

                    //filtro
                    filtro_risorse.put(key, valueArr);

                }
                catch (Exception e)
                {
                }
            }

        }


    }


    /**
     * The link-type string values, declared as public constants.
     */
    public static final String LINKTYPE_PRENOTAZIONI_OFFERTE = "prenotazioni_offerte";
    public static final String LINKTYPE_RISORSA = "risorsa";
    public static final String LINKTYPE_EVENTO = "evento";
    public static final String LINKTYPE_CONVENZIONI = "convenzioni";
    public static final String LINKTYPE_OFFERTE = "offerte";
    public static final String LINKTYPE_COMMUNITY = "community";
    public static final String LINKTYPE_HOME = "home";
    public static final String LINKTYPE_VIDEO = "video";
    public static final String LINKTYPE_HTML5 = "html5";
    public static final String LINKTYPE_WEB = "web";
    public static final String LINKTYPE_APP = "app";
    public static final String LINKTYPE_PROFESSIONAL = "professional";
    public static final String LINKTYPE_PDF = "pdf";
    public static final String LINKTYPE_GROUP = "group";
    public static final String LINKTYPE_FOLDERSGROUP = "foldersgroup";
    public static final String LINKTYPE_INFO = "info";
    public static final String LINKTYPE_GUIDA = "guida";


}
