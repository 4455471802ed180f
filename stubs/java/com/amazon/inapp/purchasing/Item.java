/*
 * Stand-in for the Amazon Appstore In-App Purchasing API v1 (package com.amazon.inapp.purchasing),
 * which no package registry serves. Only the members this application calls are here.
 */
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { ENTITLED, SUBSCRIPTION }

	private final String sku;
	private final ItemType itemType;
	private final String price;
	private final String title;
	private final String description;

	public Item(String sku, ItemType itemType, String price, String title, String description) {
		this.sku = sku;
		this.itemType = itemType;
		this.price = price;
		this.title = title;
		this.description = description;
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
}
