/*
 * Checks the two lookups of Item: by market product id, and by constant name at the end of a buy
 * link.
 */
package mds.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    @Test
    public void fromItemIdTakesOnlyKnownProductIds() {
        assertEquals(Item.TS2_1500coins, Item.fromItemId("ts2_1500coins11"));
        try {
            Item.fromItemId("T3_170coins");
            // AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
            // the test if the constant name is accepted.
            throw new AssertionError("an unknown id was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void extractFromStringFindsConstantNamesOnly() {
        assertEquals(Item.T3_170coins, Item.extractFromString("http://x/buy/T3_170coins"));
        assertNull(Item.extractFromString("http://x/buy/t3_170coins1"));
    }
}
