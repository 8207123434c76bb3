// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves; see PurchasingManager.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {

    private final String userId;

    public GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
