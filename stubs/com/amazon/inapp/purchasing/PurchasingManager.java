// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves: a sandbox store
// that takes no payment. Its user is the system property iap.user (unset: sandbox-user); its
// catalogue is the JSON file named by the system property iap.catalog, an object keyed by SKU whose
// values have itemType, price, title, description and smallIconUrl (unset: an empty catalogue).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request returns its id at once; its response carries that id and reaches the registered
 * observer later, on the main thread. A catalogue file that can't be read or parsed makes every
 * item-data, purchase and purchase-updates request answer FAILED.
 */
public final class PurchasingManager {

    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        deliver(() -> purchasingObserver.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        GetUserIdResponse response = new GetUserIdResponse(userId());
        deliver(() -> observer.onGetUserIdResponse(response));
        return UUID.randomUUID().toString();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Item> catalog = catalog();
        ItemDataResponse response;
        if (catalog == null) {
            response = new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.FAILED,
                    Collections.<String>emptySet(), Collections.<String, Item>emptyMap());
        } else {
            Set<String> unavailable = new HashSet<String>(skus);
            unavailable.removeAll(catalog.keySet());
            Map<String, Item> items = new HashMap<String, Item>(catalog);
            items.keySet().retainAll(skus);
            response = new ItemDataResponse(requestId, unavailable.isEmpty()
                    ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                    : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items);
        }
        deliver(() -> observer.onItemDataResponse(response));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Item> catalog = catalog();
        // Nothing is ever paid for here, so a known SKU fails too.
        PurchaseResponse response = new PurchaseResponse(requestId, catalog != null && !catalog.containsKey(sku)
                ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
                : PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        deliver(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = UUID.randomUUID().toString();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, catalog() == null
                ? PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED
                : PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                userId(), Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false);
        deliver(() -> observer.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    private static String userId() {
        return System.getProperty("iap.user", "sandbox-user");
    }

    /** The catalogue's items by SKU, or null when its file can't be read or parsed. */
    private static Map<String, Item> catalog() {
        Map<String, Item> items = new HashMap<String, Item>();
        String path = System.getProperty("iap.catalog");
        if (path == null) {
            return items;
        }
        try {
            JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (Iterator<String> skus = catalog.keys(); skus.hasNext(); ) {
                String sku = skus.next();
                JSONObject item = catalog.getJSONObject(sku);
                items.put(sku, new Item(sku, Item.ItemType.valueOf(item.getString("itemType")), item.getString("price"),
                        item.getString("title"), item.getString("description"), item.getString("smallIconUrl")));
            }
            return items;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void deliver(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
