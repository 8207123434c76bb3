// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves; see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean isMore;

    public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, String userId, Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean isMore) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.offset = offset;
        this.isMore = isMore;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return isMore;
    }
}
