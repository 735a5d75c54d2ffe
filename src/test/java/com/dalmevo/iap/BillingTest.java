/*
 * Runs BillingClientHelper and BillingClientInventory under Robolectric with a live
 * CyderoUnityActivity. One test leaves the real billing client to fail its connection and checks
 * the setup error. Another replaces BillingClient.newBuilder with a Mockito static mock whose
 * client answers each call at once, then drives setup, the inventory query, a purchase launch, a
 * consume, the country lookup and purchase updates in that order. Each callback appends a line to
 * the shared events list, so assertions read that list by position. The last test fills an
 * inventory directly and checks how owned products split by type.
 */
package com.dalmevo.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final int OK = BillingClient.BillingResponseCode.OK;

    private Activity activity;
    /**
     * Copy-on-write, so the test thread can read the list while callbacks on other threads add to
     * it without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * getProducts returns a list, so a purchase of gems is recorded as "purchased [gems]".
     */
    private final BillingClientHelper.OnPurchaseFinishedListener purchases = new BillingClientHelper.OnPurchaseFinishedListener() {
        @Override public void onSuccess(Purchase purchase) { events.add("purchased " + purchase.getProducts()); }
        @Override public void onError(BillingResult result) { events.add("purchase error " + result.getResponseCode()); }
    };

    @Before
    public void startApp() {
        // Each test gets a created and resumed activity; launchBillingFlow further down needs it.
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
    }

    /**
     * Only the response code is set; no assertion reads the debug message.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String product, int state) throws Exception {
        // The token is "t-" plus the product, so the gems purchase carries "t-gems", the token the
        // consume mock reports back.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + product + "\"}", "sig");
    }

    /** Product details as the store sends them; the library builds them from this JSON. */
    private static ProductDetails details(String product, String type) throws Exception {
        // getDeclaredConstructor finds the String constructor whatever its access, and
        // setAccessible lets the test call it.
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        return fromJson.newInstance("{\"productId\":\"" + product + "\",\"type\":\"" + type + "\",\"title\":\"" + product
                + "\",\"name\":\"" + product + "\",\"packageName\":\"com.cydero.game\",\"skuDetailsToken\":\"d-" + product + "\"}");
    }

    @Test
    public void withoutAStoreSetupAnswersUnavailable() throws Exception {
        BillingClientHelper helper = new BillingClientHelper();
        helper.startSetup((code, message) -> events.add(code + " " + message), purchases);
        // The real client's connection fails on another thread, so await keeps running the main
        // looper until the first event arrives.
        TestHost.await(() -> !events.isEmpty());
        assertEquals(List.of(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " Setup failed."), events);
    }

    /** The store answers paid here: a stand-in client made by this test alone. */
    @Test
    public void aPaidStoreJoinsInappAndSubscriptionsLaunchesAndConsumes() throws Exception {
        BillingClient client = mock(BillingClient.class);
        // RETURNS_SELF makes every chained builder setter return the builder, so whatever the
        // helper sets, build() still yields the mocked client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(OK));
            return null;
        }).when(client).startConnection(any());
        when(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(OK));
        // Each purchase query takes the next list: the first holds gems and pending, the second
        // vip; a third query would throw NoSuchElementException.
        Iterator<List<Purchase>> owned = List.of(List.of(purchase("gems", 0), purchase("pending", 4)), List.of(purchase("vip", 0))).iterator();
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(OK), new ArrayList<>(owned.next()));
            return null;
        }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
        // Detail queries likewise answer in call order: gems as INAPP first, then vip as SUBS.
        Iterator<List<ProductDetails>> found = List.of(List.of(details("gems", BillingClient.ProductType.INAPP)),
                List.of(details("vip", BillingClient.ProductType.SUBS))).iterator();
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(result(OK),
                    QueryProductDetailsResult.create(found.next(), null));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(OK), "t-gems");
            return null;
        }).when(client).consumeAsync(any(), any());
        BillingConfig config = mock(BillingConfig.class);
        when(config.getCountryCode()).thenReturn("DE");
        doAnswer(call -> {
            ((BillingConfigResponseListener) call.getArgument(1)).onBillingConfigResponse(result(OK), config);
            return null;
        }).when(client).getBillingConfigAsync(any(), any());

        // The static mock holds only inside this block; the helper must be built and set up here
        // so that BillingClient.newBuilder returns the mocked builder.
        try (MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any(Context.class))).thenReturn(builder);
            BillingClientHelper helper = new BillingClientHelper();
            helper.enableDebugLogging(true);
            helper.startSetup((code, message) -> events.add(code + " " + message), purchases);
            assertEquals(OK + " Setup successful.", events.get(0));

            List<ProductDetails> fetched = new ArrayList<>();
            helper.queryInventoryAsync(List.of("gems", "vip"), (code, all, details) -> {
                events.add("inventory " + code + " " + all.size());
                fetched.addAll(details);
            });
            // The two purchase queries return three purchases in all (gems, pending, vip), which
            // gives the count 3 with code 0.
            assertEquals("inventory 0 3", events.get(1));
            // Two detail queries with one product each give two details.
            assertEquals(2, fetched.size());

            helper.launchBillingFlow(activity, "gems", 42);
            // findFirst().get() throws if the helper logged no such line, which fails the test.
            String launched = ShadowLog.getLogsForTag("BillingClientHelper").stream().map(item -> item.msg)
                    .filter(msg -> msg.startsWith("launchBillingFlow obfuscatedAccountId=")).findFirst().get();
            // The id must look like a UUID with 4000 and 8 in fixed places, and its last group
            // must end in 0000000042, the 42 passed above.
            assertTrue(launched, launched.matches(".*=[0-9A-F]{8}-[0-9A-F]{4}-4000-8[0-9A-F]{3}-[0-9A-F]{2}0000000042"));

            helper.consumeAsync(purchase("gems", 0), purchases);
            helper.getStoreCountryCode((code, country) -> events.add("country " + country));
            helper.onPurchasesUpdated(result(OK), List.of(purchase("vip", 0)));
            helper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
            // Every mock answers synchronously, so the events follow call order. The USER_CANCELED
            // update carries a null purchase list and reaches onError.
            assertEquals(List.of("purchased [gems]", "country DE", "purchased [vip]",
                    "purchase error " + BillingClient.BillingResponseCode.USER_CANCELED), events.subList(2, events.size()));
        }
    }

    @Test
    public void theInventoryJoinsOwnedProductsWithTheirType() throws Exception {
        BillingClientInventory inventory = new BillingClientInventory();
        // "unknown" gets no product details, so it counts among all owned products but falls under
        // neither type.
        inventory.addPurchase(purchase("gems", 0));
        inventory.addPurchase(purchase("vip", 0));
        inventory.addPurchase(purchase("unknown", 0));
        inventory.addProductDetails(details("gems", BillingClient.ProductType.INAPP));
        inventory.addProductDetails(details("vip", BillingClient.ProductType.SUBS));
        assertEquals(List.of("gems"), inventory.getAllOwnedProducts(BillingClient.ProductType.INAPP));
        assertEquals(List.of("vip"), inventory.getAllOwnedProducts(BillingClient.ProductType.SUBS));
        // gems, vip and unknown make three.
        assertEquals(3, inventory.getAllOwnedProducts().size());
        // Once gems is erased, no owned product remains with the INAPP type.
        inventory.erasePurchase("gems");
        assertEquals(List.of(), inventory.getAllOwnedProducts(BillingClient.ProductType.INAPP));
    }
}
