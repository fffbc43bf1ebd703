/*
 * Stand-in for AnjLab billing's BillingProcessor: a store that answers unpaid. No product is
 * listed (so no price), nothing is owned, and a purchase ends in IBillingHandler.onBillingError.
 * Only test code may switch it to paid with setPaidForTest(true): then the listing answers one
 * product priced TEST_PRICE_TEXT, a purchase ends in onProductPurchased and the product is owned
 * until it is consumed.
 * Every answer is posted to the main thread.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {
    public static final String TEST_PRICE_TEXT = "0,99 €";

    // Play Billing's response code for "item unavailable".
    private static final int ERROR_ITEM_UNAVAILABLE = 4;

    private static volatile boolean s_paid;
    private static final Set<String> s_owned = Collections.synchronizedSet(new HashSet<String>());

    private final IBillingHandler m_billingHandler;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    /**
     * Test hook: set to paid only from test code (the app never calls it). Stays set for the
     * process, so a test that sets it resets it afterwards.
     */
    public static void setPaidForTest(boolean paid) {
        s_paid = paid;
        s_owned.clear();
    }

    private BillingProcessor(IBillingHandler handler) {
        m_billingHandler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                m_billingHandler.onBillingInitialized();
            }
        });
    }

    /**
     * True for a product bought and not yet consumed.
     */
    public boolean isPurchased(String productId) {
        return s_owned.contains(productId);
    }

    public void getPurchaseListingDetailsAsync(String productId, final ISkuDetailsResponseListener listener) {
        final List<SkuDetails> products = new ArrayList<SkuDetails>();
        if (s_paid) products.add(new SkuDetails(TEST_PRICE_TEXT));

        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(products);
            }
        });
    }

    public void purchase(Activity activity, final String productId) {
        final boolean paid = s_paid;
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) s_owned.add(productId);
                if (paid) m_billingHandler.onProductPurchased(productId, new PurchaseInfo());
                else m_billingHandler.onBillingError(ERROR_ITEM_UNAVAILABLE, null);
            }
        });
    }

    public void consumePurchaseAsync(final String productId, final IPurchasesResponseListener listener) {
        final boolean paid = s_paid;
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid && s_owned.remove(productId)) listener.onPurchasesSuccess();
                else listener.onPurchasesError();
            }
        });
    }

    /**
     * Nothing to let go: the stand-in holds no connection.
     */
    public void release() {
    }
}
