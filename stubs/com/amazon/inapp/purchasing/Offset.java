// Stand-in for Amazon's Appstore in-app purchasing SDK, which no registry serves; see PurchasingManager.
package com.amazon.inapp.purchasing;

/** Where a purchase-updates request starts; its text is what the store hands back. */
public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String text;

    private Offset(String text) {
        this.text = text;
    }

    public static Offset fromString(String text) {
        return new Offset(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
