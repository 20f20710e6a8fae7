package mds.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Local database that stores the history of in-app purchases and the
 * quantity owned of each purchased item.
 */
public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";
    
    private static final String DATABASE_NAME = "purchase.db";
    
    public static final String HISTORY_ORDER_ID_COL = "_id";
    public static final String HISTORY_PRODUCT_ID_COL = "productId";
    public static final String HISTORY_STATE_COL = "state";
    public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    public static final String HISTORY_JSON_COL = "json";
    public static final String HISTORY_ACK_COL = "ack";
    public static final String HISTORY_SIGNATURE_COL = "signature";
    private static final String[] HISTORY_COLUMNS = {
        HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, 
        HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL, 
        HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_JSON_COL, HISTORY_ACK_COL, HISTORY_SIGNATURE_COL
    };
    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    public static final String PURCHASED_QUANTITY_COL = "quantity";
    private static final String[] PURCHASED_COLUMNS = {
        PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL
    };
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final int DATABASE_VERSION = 4;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;
    private static PurchaseDatabase self;

    public SQLiteDatabase getReadableDatabase() {
        return mDatabaseHelper.getReadableDatabase();
    }

    /**
     * Synchronized so concurrent callers share one instance. The context from the first call is
     * the one kept.
     */
    public synchronized static PurchaseDatabase getPurchaseDatabase(Context context){
	if (self == null)
	    self = new PurchaseDatabase(context);
	return self;
    }
    
    /**
     * Opens the writable database at once, so the first getPurchaseDatabase call does disk work.
     */
    private PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }
    
    /**
     * Reopens the shared handle if something closed it. Every method that touches mDb calls this
     * first.
     */
    private void dirtyHack() {
	if (!mDb.isOpen()){
	    Log.w("@@@", "Database was closed. Disturbing");
	    mDb = mDatabaseHelper.getWritableDatabase();
	}
    }

    public DatabaseHelper getDb(){
	return mDatabaseHelper;
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        /**
         * Any version change drops both tables, so stored purchase history and quantities are lost
         * rather than migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
                    + newVersion);
            // Drop both tables and recreate them
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
                createPurchaseTable(db);
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_JSON_COL + " TEXT, "
                    + HISTORY_SIGNATURE_COL + " TEXT, " 
                    + HISTORY_ACK_COL + " INTEGER, "                   
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_QUANTITY_COL + " INTEGER)");
        }
    }
    
    /**
     * The state is stored as its ordinal, so reordering Consts.PurchaseState changes the meaning
     * of rows already stored.
     */
    private void insertOrder(String orderId, String productId, 
            Consts.PurchaseState purchaseState, long purchaseTime,
            String developerPayload, String json, String signature) 
    {
	dirtyHack(); 
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        values.put(HISTORY_STATE_COL, purchaseState.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        // Only PURCHASED orders start unacknowledged (0) and show up in queryItemsNotAcked until
        // ackItem sets 1. Because the row is replaced, a PURCHASED order reported again goes back
        // to 0 even after it was acked.
        int ack = ((purchaseState == Consts.PurchaseState.PURCHASED) ? 0 : 1);
        values.put(HISTORY_ACK_COL, ack);
        values.put(HISTORY_JSON_COL, json);
        values.put(HISTORY_SIGNATURE_COL, signature);

        // Replace any existing row for this order.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
   }
    
    /**
     * A quantity of 0 removes the product row, so queryAllPurchasedItems lists only products still
     * owned.
     */
    private void updatePurchasedItem(String productId, int quantity) {
	dirtyHack();
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, 
                    PURCHASED_PRODUCT_ID_COL + "=?", 
                    new String[] { productId });            
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        }
    }
    
    /**
     * Updates database to reflect a purchase state change. The order is
     * stored in the history table and the table
     * {@link #PURCHASED_ITEMS_TABLE_NAME} is updated with the number of
     * orders for the product whose state is {@link Consts.PurchaseState#PURCHASED}
     * or {@link Consts.PurchaseState#REFUNDED}.
     * @param orderId a unique order identifier for the transaction
     * @param productId an identifier for the product/item being purchased
     * @param purchaseState the purchase state of the product
     * @param purchaseTime the time the product was purchased, in milliseconds
     * since the epoch (Jan 1, 1970)
     * @param developerPayload the developer provided "payload" associated with 
     *            the order
     * @return the count of items that the user owns of the given productId
     */
    public synchronized int updatePurchase(String orderId, String productId, 
            Consts.PurchaseState purchaseState, long purchaseTime,
            String developerPayload, String json, String signature) {
	dirtyHack();
    
        int quantity = 0;
        // The order is written before counting, so the returned count already includes it.
        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload, json, signature);
        Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, 
                HISTORY_PRODUCT_ID_COL + "=?", new String[] { productId }, null, null, null, null);
        // If the query returns null, the purchased table is left as it was and 0 is returned.
        if (c == null) {
            
        } else {
            try {
                while (c.moveToNext()) {
                    // Column 2 is the state only because of the order of HISTORY_COLUMNS.
                    // Reordering that array breaks this read.
                    int stateOrd = c.getInt(2);
                    Consts.PurchaseState state = Consts.PurchaseState.valueOf(stateOrd);
                    // Example: a product with three history rows, one PURCHASED, one REFUNDED and
                    // one in any other state, gets a quantity of 2.
                    if (state == Consts.PurchaseState.PURCHASED || state == Consts.PurchaseState.REFUNDED) {
                        ++quantity;
                    }
                }
        	
                // The quantity is recounted from the whole history rather than incremented.
                // Repeating an order id replaces its row, so it is not counted twice.
                updatePurchasedItem(productId, quantity);
            } finally {
        	if (c != null) {
                    c.close();
                }
            }
        }        
        return quantity;
    }
    
    /**
     * Returns a cursor with a row for each purchased item.
     * @return a Cursor with a row for each purchased item. The cursor maps 
     * product id to quantity and has the following columns: <br>
     * <ul>
     * <li>{@link PurchaseDatabase#PURCHASED_PRODUCT_ID_COL}
     * <li>{@link PurchaseDatabase#PURCHASED_QUANTITY_COL}
     * </ul>
     */
    public Cursor queryAllPurchasedItems() {
	// The caller owns the returned cursor and must close it. The same holds for the two history
	// queries below.
	dirtyHack();
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, 
                null, null, null, null, null);
    }
    
    public Cursor queryItemsNotAcked(){
	dirtyHack();
	// The text "0" matches the integer ack column because SQLite applies the column's integer
	// affinity to the bound value.
	return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, HISTORY_ACK_COL+" = ? ", new String[]{"0"}, null, null, null, null);
    }
    
    public Cursor queryItems(){
	dirtyHack();
	return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null, null);
    }
    
    /**
     * An order id with no row updates nothing and raises no error.
     */
    public void ackItem(String orderId){
	dirtyHack();
	Log.i("@@@", "acking: "+orderId);
	mDb.execSQL("update "+PURCHASE_HISTORY_TABLE_NAME+" set "+HISTORY_ACK_COL+" = 1 where "+HISTORY_ORDER_ID_COL+" = ?", new Object[]{orderId});
    }
}
