// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves; see PurchasingManager.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the store's answers; PurchasingManager calls these on the main thread. */
public class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
