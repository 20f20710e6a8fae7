/*
 * Maps each coin pack to its store product id and offers two lookups: an exact match on the
 * product id, and a search of free text for a constant's name.
 */
package mds.billing;

import android.util.Log;

/**
 * All of the in-app billing products that can be purchased.
 */
public enum Item {
    T1_30coins("t1_30coins1"),
    T2_80coins("t2_80coins1"),
    T3_170coins("t3_170coins1"),
    T4_450coins("t4_450coins1"),
    T5_950coins("t5_950coins1"),
    T6_2000coins("t6_2000coins1"),
    TS1_150coins("ts1_150coins1"),
    TS2_1500coins("ts2_1500coins11");

    public final String itemId;
    
    private Item(String itemId) {
        this.itemId = itemId;
    }

    public static Item fromItemId(String itemId) {
        for (Item item: Item.values()){
            if (item.itemId.equals(itemId))
        	return item;
        }
	// An unknown id throws; a null id also ends here, since equals(null) is false.
	throw new IllegalArgumentException("item id: "+itemId+"  not supported");
    }
    
    public static Item extractFromString(String anyString){
	Log.i("###", "sprawdzam url: "+anyString);
	for (Item item: Item.values()){
            // Matches the constant's name, not its itemId, and the first match in declaration
            // order wins; for example "buy/T2_80coins" gives T2_80coins. A null argument throws
            // NullPointerException here.
            if (anyString.contains(item.name())){
        	Log.i("###", "Item: "+item);
        	return item;
            }
        }
	// Returns null when no constant name appears.
	return null;
    }
    
}
