/*
 * Stand-in for AnjLab billing's PurchaseInfo: handed to IBillingHandler.onProductPurchased. The
 * app reads nothing from it.
 */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
}
