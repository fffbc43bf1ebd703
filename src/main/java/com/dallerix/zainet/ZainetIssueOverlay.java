/*
 * Describes one interactive hotspot on a page, filled from JSON: position, type, icon size, text,
 * link target, popup layout, colours and a list of attached files. Colour strings are reordered
 * while loading so the colour getters can hand them to Color.parseColor, and the size text is
 * turned into a fraction of page width on demand. Whether the popup is open is kept only in memory
 * through setPopupActive.
 */
package com.dallerix.zainet;

import android.graphics.Color;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import java.util.ArrayList;

import org.json.JSONArray;

public class ZainetIssueOverlay {
    public double x;
    public double y;
    public String imageUrl;
    public String url;
    public String titolo;
    public String type;
    public String size;
    public String testo;
    public String icon_filename;
    public int linkPageIndex;
    private boolean m_popupActive;
    public String bgcolor;
    public String popup_textcolor;
    public String popup_bgcolor;
    public double popup_x;
    public double popup_y;
    public double popup_width;
    public double popup_fontsize;
    public String openAs;
    public ArrayList<OverlayFileItem> items = new ArrayList<>();

    /**
     * Missing keys fall back to defaults, 0 for positions and the page link, and a blank size
     * becomes "large"; items is emptied first, so reloading replaces the list.
     */
    public void loadFromJSONObject(JSONObjectEx jobEx) {
        titolo = jobEx.emptyOrString("titolo");
        x = jobEx.optDouble("x", 0.0);
        y = jobEx.optDouble("y", 0.0);
        imageUrl = jobEx.emptyOrString("image");
        url = jobEx.emptyOrString("url");
        type = jobEx.emptyOrString("type");
        openAs = jobEx.emptyOrString("openas");
        icon_filename = jobEx.emptyOrString("icon_filename");
        size = jobEx.emptyOrString("size");
        testo = jobEx.emptyOrString("testo");
        linkPageIndex = jobEx.optInt("linkpageindex", 0);
        bgcolor = jobEx.emptyOrString("bgcolor");
        popup_x = jobEx.optDouble("popup_x", 0.0);
        popup_y = jobEx.optDouble("popup_y", 0.0);
        popup_textcolor = jobEx.emptyOrString("popup_textcolor");
        popup_bgcolor = jobEx.emptyOrString("popup_bgcolor");
        popup_width = jobEx.optDouble("popup_width", 0.2); // default width
        popup_fontsize = jobEx.optDouble("popup_fontsize", 0.01); // default fontsize

        // Moves the last two digits, the alpha, to the front to get AARRGGBB, the form
        // Color.parseColor accepts; e.g. "FF000080" becomes "80FF0000", half-transparent red.
        // Strings of any other length are left as they are.
        try {
            if (bgcolor != null && bgcolor.length() == 8) // il colore arriva in RRGGBBAA
                bgcolor = bgcolor.substring(6,8) + bgcolor.substring(0,6);
            if (popup_bgcolor != null && popup_bgcolor.length() == 8)
                popup_bgcolor = popup_bgcolor.substring(6,8) + popup_bgcolor.substring(0,6);
            if (popup_textcolor != null && popup_textcolor.length() == 8)
                popup_textcolor = popup_textcolor.substring(6,8) + popup_textcolor.substring(0,6);
        }
        catch (Exception e){
        }

        if (utils.isBlank(size))
            size = OVERLAYSIZE_LARGE;
        // An item whose file_url is empty is dropped, and a malformed one is logged and skipped.
        items.clear();
        JSONArray array = jobEx.optJSONArray("items");
        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                try {
                    JSONObjectEx obj = new JSONObjectEx(array.optJSONObject(i));
                    OverlayFileItem item = new OverlayFileItem();
                    item.fileUrl = obj.emptyOrString("file_url");
                    item.thumbUrl = obj.emptyOrString("thumb_url");
                    if (item.fileUrl.length() > 0)
                        items.add(item);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ZainetIssueOverlay() {
    }

    /**
     * Constants for type values; loadFromJSONObject stores whatever string arrives without
     * checking it against these.
     */
    public static final String OVERLAYTYPE_WEB = "web";
    public static final String OVERLAYTYPE_VIDEO = "video";
    public static final String OVERLAYTYPE_AUDIO = "audio";
    public static final String OVERLAYTYPE_FOTO = "foto";
    public static final String OVERLAYTYPE_PDF = "pdf";
    public static final String OVERLAYTYPE_INTERVISTA = "intervista";
    public static final String OVERLAYTYPE_GIOCO = "gioco";
    public static final String OVERLAYTYPE_PAGELINK = "pagelink";
    public static final String OVERLAYTYPE_INFOTEXT = "infotext";

    public static final String OVERLAYSIZE_LARGE = "large";
    public static final String OVERLAYSIZE_MEDIUM = "medium";
    public static final String OVERLAYSIZE_SMALL = "small";
    /**
     * Icon width as a fraction of page width for each named size, read by getPageWidthRatio.
     */
    public static final float OVERLAYWIDTH_LARGE = 0.069f;
    public static final float OVERLAYWIDTH_MEDIUM = 0.060f;
    public static final float OVERLAYWIDTH_SMALL = 0.040f;

    /**
     * Named sizes map to their widths; any other size is read as a percentage, so "12.5" gives
     * 0.125. Text that is neither, or a null size, falls back to the large width.
     */
    public double getPageWidthRatio() {
        double toret = OVERLAYWIDTH_LARGE;
        try {
            if (this.size.equals(OVERLAYSIZE_LARGE))
                toret = OVERLAYWIDTH_LARGE;
            else if (this.size.equals(OVERLAYSIZE_MEDIUM))
                toret = OVERLAYWIDTH_MEDIUM;
            else if (this.size.equals(OVERLAYSIZE_SMALL))
                toret = OVERLAYWIDTH_SMALL;
            else {
                toret = Double.parseDouble(this.size) / 100.0;
            }
        }
        catch (Exception e) {
        }
        return toret;
    }

    /**
     * As an inner class it reads the enclosing overlay's imageUrl, which serves as thumbnail when
     * thumbUrl is blank.
     */
    public class OverlayFileItem {
        public String fileUrl;
        public String thumbUrl;
        public String getThumbUrl() {
            if (!utils.isBlank(thumbUrl))
                return thumbUrl;
            return imageUrl;
        }
    }

    public boolean isPopupActive() {
        return m_popupActive;
    }

    public void setPopupActive(boolean active) {
        m_popupActive = active;
    }

    /**
     * Each colour getter prefixes "#" and parses the stored hex; an empty or malformed value
     * yields 0, fully transparent.
     */
    public int getPopupBgColor() {
        int toret = 0;
        try {
            toret = Color.parseColor("#" + popup_bgcolor);
        }
        catch (Exception e) {
        }
        return toret;
    }

    public int getPopupTextColor() {
        int toret = 0;
        try {
            toret = Color.parseColor("#" + popup_textcolor);
        }
        catch (Exception e) {
        }
        return toret;
    }

    public int getBgColor() {
        int toret = 0;
        try {
            toret = Color.parseColor("#" + bgcolor);
        }
        catch (Exception e) {
        }
        return toret;
    }
}
