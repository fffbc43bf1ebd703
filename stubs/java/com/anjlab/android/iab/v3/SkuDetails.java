/*
 * Stand-in for AnjLab billing's SkuDetails: a listed product; the app reads its price text.
 */
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
