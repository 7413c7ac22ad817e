/*
 * Plain holder filled by PullBookParser; only the price is set there, so the service id stays null
 * unless a caller sets it.
 */
package com.obtatec.gamehall.common.entity;

/**
 * The price of one paid service, read from its price document by PullBookParser. The price is a
 * display text (amount and currency); null when the document names none.
 */
public class ChargeDataEntity {

	private String mServiceID;
	private String mPrice;

	public String getServiceID() {
		return mServiceID;
	}

	public void setServiceID(String serviceID) {
		this.mServiceID = serviceID;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		this.mPrice = price;
	}
}
