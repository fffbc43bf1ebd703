package com.dallerix.zainet;

import java.util.ArrayList;

/**
 * The favourite pages read from the preferiti table.
 */
public class PaginePreferiteList extends ArrayList<ZainetPaginePreferiteItem> {
}
