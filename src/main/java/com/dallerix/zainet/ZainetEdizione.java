/*
 * Edition model stored as a field map. The display name comes from a language-specific field with
 * a fallback, and a nested last-issue object is loaded from the same JSON.
 */
package com.dallerix.zainet;

import com.evsano.FieldsMapModel;
import com.evsano.JSONObjectEx;
import com.evsano.utils;

import org.json.JSONException;

class ZainetEdizione extends FieldsMapModel
{
    public static final String EDIZIONE_ID = "edizioneid";
    public static final String EDIZIONE = "edizione";
    public static final String GRATUITA = "gratuita";
    public static final String PASSWORD_MD5 = "password_md5";
    public static final String LAST_ISSUE = "lastissue";

    private ZainetIssue m_lastIssue;
    private int m_imageResource;
    public String password_md5;

    public ZainetEdizione()
    {
        super();
    }

    public ZainetEdizione(String id, String nome, boolean gratuita, int imageResource)
    {
        super();
        set(EDIZIONE_ID,id);
        set(EDIZIONE,nome);
        set(GRATUITA,gratuita);
        // The image resource is kept outside the field map, so loading JSON does not change it.
        m_imageResource = imageResource;
    }

    public String getEdizioneId()
    {
        return getAsString(EDIZIONE_ID,"");
    }

    public String getNome()
    {
        return getEdizioneWithLang(ZainetManager.getInstance().getActiveLanguage());
    }

    /**
     * For lang "en" it returns edizione_en when that field is non-blank, otherwise the plain
     * edizione field, or "" if both are missing.
     */
    public String getEdizioneWithLang(String lang)
    {
        String edizionefield = "edizione_"+lang;
        if (utils.isNotBlank(getAsString(edizionefield,"")))
        {
            return getAsString(edizionefield,"");
        }
        else
        {
            return getAsString(EDIZIONE,"");
        }
    }


    public boolean isGratuita()
    {
        return getAsBoolean(GRATUITA,false);
    }

    public String getPasswordMD5()
    {
        return getAsString(PASSWORD_MD5,"");
    }

    public ZainetIssue getLastIssue()
    {
        // When the key exists but nothing was loaded, this returns a new empty issue rather than
        // null.
        if (m_lastIssue == null && containsKey(LAST_ISSUE))
        {
            m_lastIssue = new ZainetIssue();
        }
        return m_lastIssue;
    }

    public void loadFromJSONObject(JSONObjectEx json) throws JSONException
    {
        setFields(utils.toMap(json));
        // The public field copies the map value at load time and is "" when the key is absent.
        password_md5 = getPasswordMD5();

        if (containsKey(LAST_ISSUE))
        {
            m_lastIssue = new ZainetIssue();
            m_lastIssue.loadFromJSONObject(json.optJSONObjectEx(LAST_ISSUE));
        }
    }

    public int getImageResource()
    {
        return m_imageResource;
    }

}
