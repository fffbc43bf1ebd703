/*
 * One section index entry: label, target page index and colour value.
 */
package com.dallerix.zainet;

public class ZainetIssueIndiceItem {
    public String voce;
    public int pageIndex;
    public int colore;

    public ZainetIssueIndiceItem() {

    }
}
