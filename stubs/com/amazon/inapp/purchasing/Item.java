// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves; see PurchasingManager.
package com.amazon.inapp.purchasing;

public final class Item {

    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String sku;
    private final ItemType itemType;
    private final String price;
    private final String title;
    private final String description;
    private final String smallIconUrl;

    public Item(String sku, ItemType itemType, String price, String title, String description, String smallIconUrl) {
        this.sku = sku;
        this.itemType = itemType;
        this.price = price;
        this.title = title;
        this.description = description;
        this.smallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return sku;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }
}
