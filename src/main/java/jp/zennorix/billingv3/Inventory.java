/*
 * Collects verified purchases added by IabHelper; getAllPurchases returns a new list, so adding to
 * or removing from it leaves the inventory unchanged.
 */
package jp.zennorix.billingv3;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有アイテム(署名を確認済みの購入情報).
 */
public class Inventory {
	private List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
