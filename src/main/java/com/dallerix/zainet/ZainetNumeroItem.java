/*
 * Adds catalogue flags to an issue: multimedia, downloadable and purchased, plus a gallery icon
 * URL and an Android product id. The base issue fields are loaded first, and each missing boolean
 * defaults to false.
 */
package com.dallerix.zainet;

import com.evsano.JSONObjectEx;

public class ZainetNumeroItem extends ZainetIssue
{
    public boolean multimediale;
    public boolean acquistato;
    public boolean downloadable;
    public String galleryIconURL;
    public String prezzoStr;
    public String androidProductId;


    @Override
    public void loadFromJSONObject(JSONObjectEx json)
    {
        super.loadFromJSONObject(json);
        multimediale = json.optBoolean("multimediale", false);
        downloadable = json.optBoolean("downloadable", false);
        acquistato = json.optBoolean("acquistato", false);
        galleryIconURL = json.emptyOrString("galleryicon");
        androidProductId = json.emptyOrString("android_productid");


    }
}
