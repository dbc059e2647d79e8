/*
 * Keeps missed orders in a one-table SQLite database with one row per orderId, so writing the same
 * order again replaces its row. The anonymous SQLiteOpenHelper creates the table the first time a
 * connection opens; every method gets its connection from the helper on demand. add turns a
 * MissOrderInfo into a row, the two delete methods remove rows, and both query methods use the
 * private query, which rebuilds MissOrderInfo objects newest paytime first. CloseDB releases the
 * helper's connection.
 */
package com.misarel.hei.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local table of orders that were created but not yet settled (missed orders).
 */
public class HeDaoUtils {
    private static final String DB_NAME = "he_miss_order.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "miss_order";
    /**
     * The order here fixes the cursor indices 0 to 6 that query reads, so a new column must be
     * added here and there together.
     */
    private static final String[] COLUMNS = {"orderId", "productId", "productName", "productDesc",
            "productPrice", "paytime", "channelName"};

    private final SQLiteOpenHelper helper;

    public HeDaoUtils(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // orderId is the primary key, and that is what lets add's CONFLICT_REPLACE
                // overwrite an existing order instead of failing.
                db.execSQL("CREATE TABLE " + TABLE + " (orderId TEXT PRIMARY KEY, productId TEXT, productName TEXT, "
                        + "productDesc TEXT, productPrice TEXT, paytime TEXT, channelName TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void add(MissOrderInfo info) {
        ContentValues values = new ContentValues();
        values.put("orderId", info.getOrderId());
        values.put("productId", info.getProductId());
        values.put("productName", info.getProductName());
        values.put("productDesc", info.getProductDesc());
        values.put("productPrice", info.getProductPrice());
        values.put("paytime", info.getPaytime());
        values.put("channelName", info.getChannelName());
        // A second add with the same orderId deletes the old row and inserts the new one, so every
        // column comes from the new info, including nulls.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String orderId) {
        // An orderId with no row deletes nothing and raises no error.
        helper.getWritableDatabase().delete(TABLE, "orderId = ?", new String[]{orderId});
    }

    public void deleteALL() {
        // A null where clause matches and deletes every row; the table itself stays.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * The latest record for this product, or null.
     */
    public MissOrderInfo queryOneByProductId(String productId) {
        // query sorts by paytime DESC, so index 0 holds the greatest paytime; paytime is TEXT, so
        // this compares strings, and "9" sorts ahead of "10".
        List<MissOrderInfo> list = query("productId = ?", new String[]{productId});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<MissOrderInfo> queryAllAnalyticsInfo() {
        return query(null, null);
    }

    public void CloseDB() {
        helper.close();
    }

    private List<MissOrderInfo> query(String selection, String[] args) {
        List<MissOrderInfo> list = new ArrayList<>();
        // try-with-resources closes the cursor even when a getter throws; a query that matches no
        // rows returns the empty list, never null.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "paytime DESC")) {
            while (c.moveToNext()) {
                MissOrderInfo info = new MissOrderInfo();
                // Each index matches its position in COLUMNS: 0 is orderId, 6 is channelName.
                info.setOrderId(c.getString(0));
                info.setProductId(c.getString(1));
                info.setProductName(c.getString(2));
                info.setProductDesc(c.getString(3));
                info.setProductPrice(c.getString(4));
                info.setPaytime(c.getString(5));
                info.setChannelName(c.getString(6));
                list.add(info);
            }
        }
        return list;
    }
}
