/*
 * Holds one favourite page: loadFromCursor copies the cursor's current row into ContentValues,
 * then reads issueid and pageindex from it; a row without pageindex makes the Integer unboxing
 * fail.
 */
package com.dallerix.zainet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class ZainetPaginePreferiteItem {

	public String issueid;
	public int pageIndex;

	public void loadFromCursor(Cursor cursor){
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        loadFromContentValues(values);
	}
	
	public void loadFromContentValues(ContentValues values){
		
		issueid = values.getAsString("issueid");
		pageIndex = values.getAsInteger("pageindex");
		
	}
	
}
