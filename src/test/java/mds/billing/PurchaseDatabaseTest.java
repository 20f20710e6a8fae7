/*
 * Checks how PurchaseDatabase counts a product's quantity from its orders' states, and which
 * orders it lists as not yet acknowledged.
 */
package mds.billing;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import mds.billing.Consts.PurchaseState;
import mds.hod.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {
    private PurchaseDatabase db;

    @Before
    public void open() throws Exception {
        // The counts below assume no orders left from earlier tests, so stored purchases are
        // forgotten before the database is fetched.
        Phone.forgetPurchases();
        db = PurchaseDatabase.getPurchaseDatabase(RuntimeEnvironment.getApplication());
    }

    private int update(String orderId, PurchaseState state) {
        // All orders share product p, so each test's quantity is summed over its order ids.
        return db.updatePurchase(orderId, "p", state, 1L, "payload", "{}", "sig");
    }

    private static String column(Cursor c, int column) {
        // Joins one column of every row with spaces and closes the cursor; a cursor with no rows
        // gives an empty string.
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            values.append(c.getString(column)).append(' ');
        }
        c.close();
        return values.toString().trim();
    }

    @Test
    public void quantityCountsPurchasedAndRefundedOrdersOnceAndZeroRemovesTheProduct() {
        // Trace: o1 purchased twice counts once (1); refunded o2 still counts (2); canceled o3
        // does not (2). Canceling o1 and then o2 brings the count to 0, and the product row
        // disappears.
        assertEquals(1, update("o1", PurchaseState.PURCHASED));
        assertEquals(1, update("o1", PurchaseState.PURCHASED));
        assertEquals(2, update("o2", PurchaseState.REFUNDED));
        assertEquals(2, update("o3", PurchaseState.CANCELED));
        assertEquals("2", column(db.queryAllPurchasedItems(), 1));
        update("o1", PurchaseState.CANCELED);
        assertEquals(0, update("o2", PurchaseState.CANCELED));
        assertEquals("", column(db.queryAllPurchasedItems(), 0));
    }

    @Test
    public void onlyUnackedOrdersAreListedAndAnUnknownAckChangesNothing() {
        update("o1", PurchaseState.PURCHASED);
        update("o2", PurchaseState.PURCHASED);
        update("o3", PurchaseState.CANCELED);
        // Only the purchased orders o1 and o2 are listed; the canceled o3 is not.
        assertEquals("o1 o2", column(db.queryItemsNotAcked(), 0));
        db.ackItem("o1");
        db.ackItem("unknown");
        assertEquals("o2", column(db.queryItemsNotAcked(), 0));
        assertEquals("o1 o2 o3", column(db.queryItems(), 0));
    }
}
