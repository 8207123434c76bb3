/*
 * Tests NativeAmazonIAP against the in-process store, with callbacks built as Unity builds them.
 * start writes a one-item catalog to a temporary file and puts its path and a user id in system
 * properties before it builds the plug-in. clearStore removes those properties after each test.
 * Every callback lands in calls as its name, a space, and its first argument. answer drains the
 * looper, pops the newest entry, checks the name and parses the rest as JSON, so each request is
 * made first and answer is called once per expected callback.
 */
package dorveZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeAmazonIAPTest {

    /**
     * Gives each test a fresh directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Keeps every callback in arrival order, including the two from start, which are never
     * cleared.
     */
    private final List<String> calls = new ArrayList<String>();
    private NativeAmazonIAP iap;

    /** Starts the plug-in with callbacks made as Unity makes them, and returns what they got. */
    private List<String> start() throws Exception {
        File catalog = folder.newFile("catalog.json");
        Files.writeString(catalog.toPath(), "{\"abc\": {\"itemType\": \"ENTITLED\", \"price\": \"$0.99\", "
                + "\"title\": \"ABC\", \"description\": \"All letters\", \"smallIconUrl\": \"http://icons/abc.png\"}}");
        System.setProperty("iap.catalog", catalog.getPath());
        System.setProperty("iap.user", "reader");
        // Each proxy call records its method name and first argument and returns null, which suits
        // callbacks that return nothing.
        iap = new NativeAmazonIAP(activity, (NativeAmazonIAPCallbackInterface) Proxy.newProxyInstance(
                NativeAmazonIAPCallbackInterface.class.getClassLoader(), new Class<?>[] {NativeAmazonIAPCallbackInterface.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                }));
        // Lets the start-up callbacks arrive before the list is copied.
        ShadowLooper.idleMainLooper();
        // start returns a copy, so the entries added later by requests do not change the list a
        // test holds.
        return new ArrayList<String>(calls);
    }

    /** The JSON of the one callback that the request got, after checking that callback's name. */
    private JSONObject answer(String callback) throws Exception {
        ShadowLooper.idleMainLooper();
        // Takes the newest callback. An empty list throws IndexOutOfBoundsException, and an entry
        // with no space fails in substring.
        String last = calls.remove(calls.size() - 1);
        assertEquals(callback, last.substring(0, last.indexOf(' ')));
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    @After
    public void clearStore() {
        System.clearProperty("iap.catalog");
        System.clearProperty("iap.user");
    }

    @Test
    public void startsAndGetsTheUserId() throws Exception {
        // Start-up alone yields exactly these two callbacks, in this order.
        assertEquals(List.of("onSdkAvailable true", "onGetUserIdResponse reader"), start());
        iap.initiateGetUserIdRequest();
        ShadowLooper.idleMainLooper();
        // The new answer is at index 2, because start's two entries are still in calls.
        assertEquals("onGetUserIdResponse reader", calls.get(2));
    }

    @Test
    public void getsItemDataOrItsFailure() throws Exception {
        start();
        String requestId = iap.initiateItemDataRequest(new String[] {"abc", "xyz"});
        JSONObject data = answer("itemDataRequestFinished");
        // "xyz" is not in the catalog, so it is reported as unavailable, while "abc" is returned
        // as item data.
        assertEquals("[\"xyz\"]", data.getJSONArray("unavailableSkus").toString());
        assertEquals("{\"description\":\"All letters\",\"type\":\"ENTITLED\",\"price\":\"$0.99\",\"sku\":\"abc\","
                + "\"smallIconUrl\":\"http:\\/\\/icons\\/abc.png\",\"title\":\"ABC\"}", data.getJSONArray("availableSkus").get(0).toString());
        assertEquals(requestId, data.getString("requestId"));

        // Pointing the catalog at a file that does not exist makes the next item request fail.
        System.setProperty("iap.catalog", new File(folder.getRoot(), "missing.json").getPath());
        requestId = iap.initiateItemDataRequest(new String[] {"abc"});
        ShadowLooper.idleMainLooper();
        // The failure callback's argument is the bare request id rather than JSON, so the entry is
        // checked directly instead of through answer.
        assertEquals("itemDataRequestFailed " + requestId, calls.get(calls.size() - 1));
    }

    @Test
    public void purchaseFailsUnpaidOrForAnUnknownSku() throws Exception {
        start();
        String requestId = iap.initiatePurchaseRequest("abc");
        // With no purchase completed, a catalogued sku fails with the message FAILED, while an
        // unknown sku gives INVALID_SKU.
        assertEquals("{\"message\":\"FAILED\",\"requestId\":\"" + requestId + "\"}", answer("purchaseFailed").toString());
        iap.initiatePurchaseRequest("xyz");
        assertEquals("INVALID_SKU", answer("purchaseFailed").getString("message"));
    }

    @Test
    public void paidPurchaseSendsItsReceipt() throws Exception {
        start();
        Date begin = new Date(0);
        Date end = new Date(86400000L);
        // Calls the observer method directly, as the store would when a purchase completes.
        iap.onPurchaseResponse(new PurchaseResponse("r1", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                new Receipt("monthly", Item.ItemType.SUBSCRIPTION, "token-1", new SubscriptionPeriod(begin, end))));
        JSONObject receipt = answer("purchaseSuccessful");
        assertEquals("SUBSCRIPTION token-1 monthly r1", receipt.getString("type") + " " + receipt.getString("token") + " "
                + receipt.getString("sku") + " " + receipt.getString("requestId"));
        // Both dates are sent as Date.toString text. Joining them checks the start and the end in
        // one comparison.
        assertEquals(begin.toString() + end, receipt.getString("subscriptionStartDate") + receipt.getString("subscriptionEndDate"));

        iap.onPurchaseResponse(new PurchaseResponse("r2", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                new Receipt("abc", Item.ItemType.ENTITLED, "token-2", null)));
        // A receipt without a subscription period carries no date keys at all.
        assertFalse(answer("purchaseSuccessful").has("subscriptionStartDate"));
    }

    @Test
    public void purchaseUpdatesStartWhereAsked() throws Exception {
        start();
        String requestId = iap.initiatePurchaseUpdatesRequest("page-2");
        // isMore is sent as the string "0" or "1", and the asked offset is echoed back unchanged.
        assertEquals("{\"revokedSkus\":[],\"receipts\":[],\"offset\":\"page-2\",\"isMore\":\"0\",\"userId\":\"reader\",\"requestId\":\""
                + requestId + "\"}", answer("purchaseUpdatesRequestSuccessful").toString());
        iap.initiatePurchaseUpdatesRequest(null);
        // A null offset is reported as BEGINNING.
        assertEquals(Offset.BEGINNING.toString(), answer("purchaseUpdatesRequestSuccessful").getString("offset"));

        Set<Receipt> none = Collections.emptySet();
        iap.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r3", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                "reader", none, Collections.<String>emptySet(), Offset.fromString("page-3"), true));
        assertEquals("1", answer("purchaseUpdatesRequestSuccessful").getString("isMore"));
    }
}
