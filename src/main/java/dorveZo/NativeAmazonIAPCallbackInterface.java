/*
 * Declares the results NativeAmazonIAP delivers. It is package-private, so only dorveZo classes
 * can implement it; most string parameters carry JSON.
 */
package dorveZo;

interface NativeAmazonIAPCallbackInterface
{
    public void itemDataRequestFailed(String message);
    public void itemDataRequestFinished(String data);
    public void onGetUserIdResponse(String message);
    public void onSdkAvailable(boolean isSandboxMode);
    public void purchaseFailed(String message);
    public void purchaseSuccessful(String jdata);
    public void purchaseUpdatesRequestFailed(String message);
    public void purchaseUpdatesRequestSuccessful(String jdata);
}
