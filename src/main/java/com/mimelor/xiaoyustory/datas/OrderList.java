package com.mimelor.xiaoyustory.datas;

public class OrderList {
	private String name;
	private String categoryName;
	private String buytime;
	private int price;
	private String orderNumber;
	private String imageUrl;

	public String getName() {
		return name;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getBuytime() {
		return buytime;
	}

	public int getPrice() {
		return price;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
