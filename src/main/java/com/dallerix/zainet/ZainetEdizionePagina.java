/*
 * Mutable holder for one page's bitmap, overlay list, file name and share link, with no logic of
 * its own.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ZainetEdizionePagina {
    public Bitmap pageBitmap;
    public ArrayList<ZainetIssueOverlay> overlays = new ArrayList<ZainetIssueOverlay>();
    public String filename;
    public Object sharelink;
}
