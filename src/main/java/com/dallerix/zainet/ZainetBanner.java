/*
 * Parses a banner from JSON on top of the link data read by ZainetLink: an id, an image URL, an
 * optional display time in seconds, a stretch flag and a list of page indexes given as a
 * comma-separated string. The string constants name banner types and locations used to ask for a
 * banner.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import java.util.ArrayList;
import java.util.List;

public class ZainetBanner extends ZainetLink {

    public static final String APP_HOME = "app_home";
    public static final String APP_FULLSCREEN = "app_fullscreen";
    public static final String LOC_EDICOLA = "edicola";
    public static final String LOC_ARCHIVIO = "archivio";
    public static final String LOC_COLOPHON = "colophon";
    public static final String VIEWER_FOOTER = "viewer_footer";

    public String id;
    public String imageUrl;
    /**
     * Display time in seconds; null keeps the viewer's default.
     */
    public Integer durata;
    public boolean stretch;
    public List<Integer> pageIndexes;
    /**
     * Filled by the banner view after downloading imageUrl, not from JSON.
     */
    public Bitmap image;
    /**
     * Starts at 0 for each new banner.
     */
    public int displayCount = 0;

    @Override
    public void loadFromJSONObject(JSONObjectEx jsonEx) {

        super.loadFromJSONObject(jsonEx);

        id = jsonEx.emptyOrString("id");
        imageUrl = jsonEx.emptyOrString("image_url");
        // null when the key is JSON null by isNull, otherwise the int value.
        durata = jsonEx.isNull("durata") ? null : jsonEx.optInt("durata");
        stretch = jsonEx.optBoolean("stretch", false);
        String pageIndexesStr = jsonEx.emptyOrString("pageindexes");
        // A value such as "1,3,7" yields page indexes [1, 3, 7].
        String[] parts = utils.safeSplit(",",pageIndexesStr);
        pageIndexes = new ArrayList<>();
        for (int i=0; i<parts.length ; i++) {
            Integer val = Integer.valueOf(parts[i]);
            if (val != null)
                pageIndexes.add(val);
        }
    }
}
