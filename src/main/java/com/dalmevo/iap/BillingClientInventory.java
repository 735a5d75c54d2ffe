/*
 * Caches product details and owned purchases in two maps keyed by product id; BillingClientHelper
 * fills them from query replies and reads them back before launching a purchase flow. A purchase
 * covering several products is stored once under each of its ids, and a later entry for the same
 * id replaces the earlier one.
 */
package com.dalmevo.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClientInventory {

    final Map<String, ProductDetails> mProductMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public void addProductDetails(ProductDetails productDetails) {
        mProductMap.put(productDetails.getProductId(), productDetails);
    }

    public void addPurchase(Purchase purchase) {
        List<String> skuList = purchase.getProducts();
        // For example, a purchase of products a and b is stored under both a and b as the same
        // Purchase object.
        for(String s : skuList) {
            mPurchaseMap.put(s, purchase);
        }
    }

    public void erasePurchase(String sku) {
        if(mPurchaseMap.containsKey(sku)) {
            // Removes only this id's entry; other ids of the same purchase stay in the map.
            mPurchaseMap.remove(sku);
        }
    }

    public List<String> getAllOwnedProducts() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /**
     * Filters by the product type in the cached details, so ids without cached details are left
     * out.
     */
    public List<String> getAllOwnedProducts(String type) {
        List<String> products = new ArrayList<String>();
        Iterator<Purchase> it = mPurchaseMap.values().iterator();
        while(it.hasNext()) {
            Purchase p = it.next();

            // Iterate the products stored under this purchase, so each id is counted once
            List<String> skuList = p.getProducts();
            for(String s : skuList) {
                // The identity check drops ids whose entry now points to a different, later
                // purchase.
                if(mPurchaseMap.get(s) == p && hasDetails(s)) {
                    ProductDetails pr = getProductDetails(s);
                    if(pr.getProductType().equals(type)) {
                        products.add(s);
                    }
                }
            }
        }
        return products;
    }

    public List<ProductDetails> getAllProducts() {
        return new ArrayList<>(mProductMap.values());
    }

    public List<Purchase> getAllPurchases() {
        // A purchase stored under several ids appears once per id.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public ProductDetails getProductDetails(String productId) {
        // Null when no details were cached for the id.
        return mProductMap.get(productId);
    }

    public Purchase getPurchase(String productId) {
        return mPurchaseMap.get(productId);
    }

    public boolean hasDetails(String productId) {
        return mProductMap.containsKey(productId);
    }

    public boolean hasPurchase(String productId) {
        return mPurchaseMap.containsKey(productId);
    }

}
