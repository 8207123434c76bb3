/*
 * Bridges the Amazon in-app purchasing SDK to a callback object by turning each asynchronous SDK
 * response into a JSON string. The constructor registers the instance as the purchasing observer.
 * The initiate methods start requests and return the request id the SDK assigns. The matching
 * on*Response override later receives the result and forwards it to the callback, with requestId
 * in the JSON so the caller can pair it with its request. The sandbox flag stored in
 * onSdkAvailable is the only state shared across calls, and it only switches logging on. Encoding
 * failures collapse to an empty JSON object.
 */
package dorveZo;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Main class handling Amazon IAP messages
public class NativeAmazonIAP extends BasePurchasingObserver {

    private Activity mActivity;
    /**
     * False until onSdkAvailable reports the mode; it only gates the Log.i calls, so nothing is
     * logged before the SDK is available or outside sandbox mode.
     */
    private boolean mIsSandboxMode;

    /**
     * Receives every result and must be non-null, because each response handler calls it without a
     * check.
     */
    private NativeAmazonIAPCallbackInterface mCallbacks;

    /**
     * Registration happens here, so responses can arrive as soon as the constructor returns, and
     * onSdkAvailable then requests the user id without any call from the owner.
     */
    public NativeAmazonIAP(Activity activity, NativeAmazonIAPCallbackInterface callbacks)
    {
        super(activity);

        mActivity = activity;
        mCallbacks = callbacks;

        // Register an observer to wait for return messages
        PurchasingManager.registerObserver(this);
    }

    /**
     * The result comes back later through onGetUserIdResponse, not as a return value.
     */
    public void initiateGetUserIdRequest()
    {
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * The array is copied into a set, so duplicate SKUs are sent once. The returned request id
     * reappears as requestId in the JSON given to itemDataRequestFinished, or as the bare string
     * given to itemDataRequestFailed.
     */
    public String initiateItemDataRequest(String[] skus)
    {
        Set<String> itemSkus = new HashSet<String>(Arrays.asList(skus));
        if (mIsSandboxMode)
        {
            // For skus {"a","b"} this builds "a, b, ", keeping the separator after the last item
            // in the log line.
            String items = "";
            for (String skuiter : skus)
                items += skuiter + ", ";
            Log.i("dorveZo", "initiateItemDataRequest with items: " + items);
        }
        return PurchasingManager.initiateItemDataRequest(itemSkus);
    }

    public String initiatePurchaseRequest(String sku)
    {
        return PurchasingManager.initiatePurchaseRequest(sku);
    }

    /**
     * A null offset starts from the first purchase. Otherwise pass the offset string from an
     * earlier purchaseUpdatesRequestSuccessful JSON to continue paging while its isMore field is
     * "1".
     */
    public String initiatePurchaseUpdatesRequest(String offset)
    {
        return PurchasingManager.initiatePurchaseUpdatesRequest(offset == null ? Offset.BEGINNING : Offset.fromString(offset));
    }

    /**
     * Produces
     * {"unavailableSkus":[sku,...],"availableSkus":[{description,type,price,sku,smallIconUrl,title},...],"requestId":id}.
     * Despite its key, availableSkus holds item objects rather than plain strings, and type is the
     * enum constant name.
     */
    protected String itemDataResponseToJSON(Set<String> unavailableSkus, Map<String, Item> itemDatas, String requestId)
    {
        JSONObject jdata = new JSONObject();
        try {
                JSONArray unavailable = new JSONArray();
                for (String unavailableSku : unavailableSkus)
                {
                        unavailable.put(unavailableSku);
                }
                jdata.put("unavailableSkus", unavailable);

                JSONArray itemDataArray = new JSONArray();
                // Entries follow the map's iteration order, so the array order need not match the
                // order in which SKUs were requested.
                for (String sku : itemDatas.keySet())
                {
                        JSONObject itemData = new JSONObject();
                        Item item = itemDatas.get(sku);
                        itemData.put("description", item.getDescription());
                        itemData.put("type", item.getItemType().name());
                        itemData.put("price", item.getPrice());
                        itemData.put("sku", item.getSku());
                        itemData.put("smallIconUrl", item.getSmallIconUrl());
                        itemData.put("title", item.getTitle());
                        itemDataArray.put(itemData);
                }
                jdata.put("availableSkus", itemDataArray);
                jdata.put("requestId", requestId);

                return jdata.toString();
        }
        catch (JSONException e)
        {
                Log.i("dorveZo", "error encoding JSON: " + e.getMessage());
                // On any encoding error the caller gets "{}", which carries no requestId to match
                // against.
                return "{}";
        }
    }

    /**
     * Wraps a status word and the request id as {"message":...,"requestId":...}; the failure
     * callbacks use this shape.
     */
    protected String messageToJSON(String message, String requestId)
    {
        JSONObject jdata = new JSONObject();
        try {
                jdata.put("message", message);
                jdata.put("requestId", requestId);

                return jdata.toString();
        }
        catch (JSONException e)
        {
                Log.i("dorveZo", "error encoding JSON: " + e.getMessage());
                return "{}";
        }
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        if (mIsSandboxMode) {
            Log.i("dorveZo", "onGetUserIdResponse");
        }
        mCallbacks.onGetUserIdResponse(response.getUserId());
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        if (mIsSandboxMode)
        {
            Log.i("dorveZo", "onItemDataResponse called");
        }

        // The failure callback receives the raw request id, not JSON as on the success path.
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            mCallbacks.itemDataRequestFailed(response.getRequestId());
            return;
        }

        Set<String> unavailableSkus = response.getUnavailableSkus();
        Map<String, Item> itemData = response.getItemData();

        if (mIsSandboxMode) {
            Log.i("dorveZo", "unavilable skus: " + unavailableSkus.size());
            Log.i("dorveZo", "available skus: " + itemData.size());
        }
        // pack into json to hand it to the callbacks
        String jdata = itemDataResponseToJSON(unavailableSkus, itemData, response.getRequestId());

        mCallbacks.itemDataRequestFinished(jdata);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (mIsSandboxMode)
        {
            Log.i("dorveZo", "onPurchaseResponse called");
        }

        // Each of the three failure statuses maps to a message word in the same JSON shape; for
        // example, INVALID_SKU gives {"message":"INVALID_SKU","requestId":id}. Any other status
        // falls through to the receipt path.
        if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED) {
            mCallbacks.purchaseFailed(messageToJSON("FAILED", response.getRequestId()));
            return;
        }
        else if  (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
            mCallbacks.purchaseFailed(messageToJSON("INVALID_SKU", response.getRequestId()));
            return;
        }
        else if  (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            mCallbacks.purchaseFailed(messageToJSON("ALREADY_ENTITLED", response.getRequestId()));
            return;
        }
        // else, success

        String jdata = purchaseResponseToJSON(response.getReceipt(), response.getRequestId());
        mCallbacks.purchaseSuccessful(jdata);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (mIsSandboxMode)
        {
            Log.i("dorveZo", "onPurhcaseUpdatesResponse called");
        }

        if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED) {
            // The response gives no reason here, so the message text is fixed.
            mCallbacks.purchaseUpdatesRequestFailed(messageToJSON("Unknown Reason", response.getRequestId()));
            return;
        }

        // Offset and isMore are passed through so the caller can ask for the next page through
        // initiatePurchaseUpdatesRequest.
        String jdata = purchaseUpdateResponseToJSON(response.getRevokedSkus(), response.getReceipts(), response.getOffset().toString(), response.isMore(), response.getUserId(), response.getRequestId());
        mCallbacks.purchaseUpdatesRequestSuccessful(jdata);
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // The callback runs before the flag is stored, so logging inside it still follows the
        // previous value, which is false on the first call.
        mCallbacks.onSdkAvailable(isSandboxMode);
        mIsSandboxMode = isSandboxMode;

        // request the user id as soon as the SDK is available
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * Output has type, token, sku and requestId, plus the two subscription dates only when the
     * receipt is a subscription; other item types omit those keys.
     */
    protected String purchaseResponseToJSON(Receipt receipt, String requestId)
    {
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("type", receipt.getItemType().name());
            jdata.put("token", receipt.getPurchaseToken());
            jdata.put("sku", receipt.getSku());
            if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
                jdata.put("subscriptionStartDate", receipt.getSubscriptionPeriod().getStartDate());
                jdata.put("subscriptionEndDate", receipt.getSubscriptionPeriod().getEndDate());
            }
            jdata.put("requestId", requestId);

            return jdata.toString();
        }
        catch (JSONException e)
        {
            Log.i("dorveZo", "error encoding JSON: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Builds the same receipt shape as purchaseResponseToJSON, collected in a receipts array
     * alongside revokedSkus, offset, userId and requestId.
     */
    protected String purchaseUpdateResponseToJSON(Set<String> revokedSkus, Set<Receipt> receipts, String offset, boolean isMore, String userId, String requestId)
    {
        JSONObject jdata = new JSONObject();
        try {
            JSONArray revokedSkusJson = new JSONArray();
            for (String sku : revokedSkus)
                revokedSkusJson.put(sku);
            jdata.put("revokedSkus", revokedSkusJson);

            JSONArray receiptsJson = new JSONArray();
            for (Receipt receipt : receipts)
            {
                JSONObject item = new JSONObject();
                item.put("type", receipt.getItemType().name());
                item.put("token", receipt.getPurchaseToken());
                item.put("sku", receipt.getSku());
                if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
                    item.put("subscriptionStartDate", receipt.getSubscriptionPeriod().getStartDate());
                    item.put("subscriptionEndDate", receipt.getSubscriptionPeriod().getEndDate());
                }
                receiptsJson.put(item);
            }
            jdata.put("receipts", receiptsJson);
            jdata.put("offset", offset);
            // isMore is encoded as the string "1" or "0", not a JSON boolean, so readers must
            // compare strings.
            jdata.put("isMore", isMore ? "1" : "0");
            jdata.put("userId", userId);
            jdata.put("requestId", requestId);

            return jdata.toString();
        }
        catch (JSONException e)
        {
            Log.i("dorveZo", "error encoding JSON: " + e.getMessage());
            return "{}";
        }
    }
}
