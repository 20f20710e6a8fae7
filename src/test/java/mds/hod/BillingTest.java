/*
 * Drives the game's buy links end to end against the test phone's fake market. It covers the
 * purchase request sent, the buy page started, and the paid order stored, posted to the game
 * server and acknowledged. It also covers the dialog shown when billing cannot be bound.
 */
package mds.hod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import mds.billing.PurchaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The page a buy is made from; it travels as the developer payload and is where the paid order
     * is posted.
     */
    private static final String RECIPE = Phone.SERVER + "castle/temple/recipe";
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone("ala@gmail.com");
        phone.loginPageFinished();
    }

    @Test
    public void buyLinkRequestsThePurchaseAndStartsTheBuyPage() {
        String link = Phone.BUY_LINK + "T3_170coins";
        // The app takes the buy link (true) and loads it in the hidden web view; settle lets the
        // billing request run.
        assertTrue(phone.follow(link));
        assertEquals(link, shadowOf(phone.hidden()).getLastLoadedUrl());
        phone.settle();
        Bundle request = phone.marketRequests.get(0);
        assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
        // The constant name in the link is sent to the market as its product id.
        assertEquals("t3_170coins1", request.getString("ITEM_ID"));
        assertEquals(RECIPE, request.getString("DEVELOPER_PAYLOAD"));
        // The pending intent from the market's answer was sent, starting the checkout.
        assertEquals("com.android.vending.billing.CHECKOUT", shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void unpaidPurchaseIsNeitherStoredNorPosted() {
        phone.follow(Phone.BUY_LINK + "T3_170coins");
        phone.settle();
        // Without setPaying, the fake market answers RESULT_USER_CANCELED, so nothing is stored or
        // posted.
        assertEquals("responscode = RESULT_USER_CANCELED", Phone.log(Main.TAG, "responscode = "));
        assertEquals(0, PurchaseDatabase.getPurchaseDatabase(phone.app).queryItems().getCount());
        assertNull(Phone.log(Main.TAG, "post = "));
    }

    @Test
    public void paidPurchasesAreStoredPostedToTheGameServerAndAcked() throws Exception {
        phone.market.setPaying(true);
        // Two buys in a row; the second finds a single unacknowledged order only if the first was
        // acknowledged.
        buy("T3_170coins", "t3_170coins1");
        buy("T1_30coins", "t1_30coins1");
    }

    private void buy(String name, String productId) throws Exception {
        // Logs and posts are cleared so that each buy checks only its own.
        ShadowLog.clear();
        phone.posts().clear();
        phone.follow(Phone.BUY_LINK + name);
        phone.settle();
        PurchaseDatabase db = PurchaseDatabase.getPurchaseDatabase(phone.app);
        Cursor order = db.queryItemsNotAcked();
        assertEquals(1, order.getCount());
        order.moveToFirst();
        assertEquals(productId, order.getString(order.getColumnIndex("productId")));
        // State 0 is PURCHASED, the first PurchaseState.
        assertEquals(0, order.getInt(order.getColumnIndex("state")));
        assertEquals(RECIPE, order.getString(order.getColumnIndex("developerPayload")));
        String json = order.getString(order.getColumnIndex("json"));
        String signature = order.getString(order.getColumnIndex("signature"));
        assertTrue(json.contains("\"productId\":\"" + productId + "\""));
        Cursor owned = db.queryAllPurchasedItems();
        // Adds up the owned quantity of this product only, which must be 1 after one paid order.
        int quantity = 0;
        while (owned.moveToNext()) {
            quantity += owned.getString(0).equals(productId) ? owned.getInt(1) : 0;
        }
        assertEquals(1, quantity);

        // The post carries the account, the prefixed item name, and the order's signed json and
        // signature exactly as stored.
        assertEquals(RECIPE + "?&auth=xda2ala@gmail.com&pt=" + Phone.ITEM_PREFIX + "pl." + name + "&rcpt=" + json
                + "&sig=" + signature, phone.awaitPost());
        // The account, the signed data and the signature must not appear in any log line; only the
        // post target is logged.
        assertFalse(Phone.logged("ala@gmail.com") || Phone.logged(json) || Phone.logged(signature));
        assertEquals("post: " + RECIPE, Phone.log(Main.TAG, "post: "));
        // A page loading RECIPE with ?ok through the hidden web view acknowledges the order.
        shadowOf(phone.hidden()).getWebViewClient().shouldOverrideUrlLoading(phone.hidden(), RECIPE + "?ok");
        assertEquals(0, db.queryItemsNotAcked().getCount());
    }

    @Test
    public void withoutMarketTheNoBillingDialogShowsAndHelps() {
        // Binding to the market's billing service fails, so the buy link shows the no-billing
        // dialog instead.
        shadowOf(phone.app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
        phone.follow(Phone.BUY_LINK + "T3_170coins");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(phone.main.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
        assertEquals(phone.main.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertFalse(dialog.isShowing());

        phone.follow(Phone.BUY_LINK + "T3_170coins");
        // The button is pressed on the dialog from the first link, so the second link must show
        // that same dialog again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.settle();
        Intent help = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(phone.main.getString(R.string.help_url), help.getDataString());
    }
}
