/*
 * Keeps the app's local SQLite store in three tables: settings as key/value text pairs, noatus
 * with one row per bill, and product, which is created here but not read or written by any method
 * of this class. Bills enter through addNoatusMultiple. A row whose save_time is above zero is
 * listed as JSON by getNoatusOfflineString. updateNoatusOffline later rewrites that row, found by
 * its save_time, and sets save_time to 0 so it drops out of that list. Settings are written with
 * replace, so a repeated id overwrites the old value, and each method opens the database and
 * closes it before returning, so no connection is held between calls.
 */
package mn.btgt.btgtbarimt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarimtDB extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade drop and rebuild every table the next time the database
     * is opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "ebarimt.db";

    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_NOATUS = "noatus";
    public static final String TABLE_PRODUCT = "product";

    /**
     * _ID is the settings primary key, so each setting id holds at most one row.
     */
    public static final String _ID = "_id";
    public static final String VALUE = "value";

    public BarimtDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS "  + TABLE_SETTINGS + " "
                + "(" + _ID + " TEXT PRIMARY KEY,"
                + VALUE + " TEXT"
                + ");";

        // product and noatus declare no primary key; noatus rows are found by ddtd for deletion
        // and by save_time for the offline update.
        String CREATE_TABLE_PRODUCT = "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT + " "
                + "( name TEXT, code TEXT, price DOUBLE, nhat int, noat int);";
        String CREATE_NOATUS = "CREATE TABLE IF NOT EXISTS " + TABLE_NOATUS +" "
                + "(title TEXT,"
                + "rd TEXT,"
                + VALUE + " TEXT,"
                + "code TEXT,"
                + "ddtd TEXT,"
                + "datex TEXT,"
                + "loto TEXT,"
                + "phone TEXT,"
                + "qrdata TEXT,"
                + "padaan_head TEXT,"
                + "padaan_rows TEXT,"
                + "padaan_foot TEXT,"
                + "save_time DOUBLE,"
                + "total DOUBLE,"
                + "nhat DOUBLE,"
                + "noat DOUBLE,"
                + "random_key int,"
                + "qty DOUBLE"
                +");";

        db.execSQL(CREATE_SETTINGS);
        db.execSQL(CREATE_TABLE_PRODUCT);
        db.execSQL(CREATE_NOATUS);
        Log.d("DBBB", "created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: all three tables are dropped whatever oldVersion was, and
        // onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETTINGS+"");
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NOATUS+"");
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_PRODUCT+"");
        db.setVersion(newVersion);
        Log.d("DBB",""+newVersion);
        onCreate(db);
    }

    public void addNoatusMultiple(List<Noatus> itemArray){
        SQLiteDatabase db = this.getWritableDatabase();
        // All inserts run in one transaction; insertOrThrow throws SQLException for a row that
        // fails, and that exception leaves both the loop and the method.
        db.execSQL("BEGIN TRANSACTION");
        for (Noatus item : itemArray){
            ContentValues values = new ContentValues();
            values.put("total", item.get_total());
            values.put("noat", item.get_noat());
            values.put("nhat", item.get_nhat());
            values.put("qty", item.get_qty());
            values.put("datex", item.get_datex());
            values.put("ddtd", item.get_ddtd());
            values.put("qrdata", item.get_qrdata());
            values.put("loto", item.get_loto());
            values.put("phone", item.get_phone()  );

            values.put("title", item.get_title());
            values.put("rd", item.get_rd());
            values.put("code", item.get_code());
            values.put("value", item.get_value());
            values.put("padaan_head", item.get_padaan_head());
            values.put("padaan_rows", item.get_padaan_rows());
            values.put("padaan_foot", item.get_padaan_foot());
            // A null save date stores NULL, which the save_time > 0 filter in
            // getNoatusOfflineString never matches.
            values.put("save_time", item.get_saveDate());
            values.put("random_key", item.get_key());
            db.insertOrThrow(TABLE_NOATUS, null, values);
        }
        db.execSQL("END TRANSACTION");
        db.close();
    }

    /**
     * Finds each bill by its stored save_time, overwrites its fields with the item's values and
     * sets save_time to 0, which takes the row out of getNoatusOfflineString. datex and random_key
     * keep their stored values. An item whose save date matches no row changes nothing.
     */
    public void updateNoatusOffline(List<Noatus> itemArray){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");
        for (Noatus item : itemArray){
            ContentValues values = new ContentValues();
            values.put("total", item.get_total());
            values.put("noat", item.get_noat());
            values.put("nhat", item.get_nhat());
            values.put("qty", item.get_qty());
            values.put("ddtd", item.get_ddtd());
            values.put("qrdata", item.get_qrdata());
            values.put("loto", item.get_loto());
            values.put("phone", item.get_phone()  );

            values.put("title", item.get_title());
            values.put("rd", item.get_rd());
            values.put("code", item.get_code());
            values.put("value", item.get_value());
            values.put("padaan_head", item.get_padaan_head());
            values.put("padaan_rows", item.get_padaan_rows());
            values.put("padaan_foot", item.get_padaan_foot());
            values.put("save_time", 0);
            db.update(TABLE_NOATUS, values, "save_time='"+item.get_saveDate()+"'", null);
        }
        db.execSQL("END TRANSACTION");
        db.close();
    }

    public void deleteNoat(String billedID) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // The bill id is bound as a parameter, and every row with that ddtd is removed, so
            // duplicates go together.
            String sql = "DELETE FROM " + TABLE_NOATUS + " WHERE ddtd = ?;";
            Log.e("DELETE NOATUS", sql);
            db.execSQL(sql, new Object[]{billedID});
            db.close();
        }
    }

    public List<Noatus> getNoatus() {
        List<Noatus> nList = new ArrayList<>();
        // The column order here fixes the cursor indexes read below. phone, qty, save_time and
        // random_key are not selected, so those fields keep their defaults on the returned
        // objects. Rows come out by title, descending.
        String selectQuery = "SELECT title,loto,ddtd,qrdata,padaan_head,padaan_rows,padaan_foot,total,rd,code,value,nhat,noat,datex FROM "
                + TABLE_NOATUS + " ORDER BY `title` DESC ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                Noatus noat = new Noatus();
                noat.set_title(cursor.getString(0));
                noat.set_loto(cursor.getString(1));
                noat.set_ddtd(cursor.getString(2));
                noat.set_qrdata(cursor.getString(3));
                noat.set_padaan_head(cursor.getString(4));
                noat.set_padaan_rows(cursor.getString(5));
                noat.set_padaan_foot(cursor.getString(6));
                noat.set_total(cursor.getDouble(7));
                noat.set_rd(cursor.getString(8));
                noat.set_code(cursor.getString(9));
                noat.set_value(cursor.getString(10));
                noat.set_nhat(cursor.getDouble(11));
                noat.set_noat(cursor.getDouble(12));
                noat.set_datex(cursor.getString(13));

                nList.add(noat);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return nList;
    }

    public void addOrUpdateSettings(String id, String value) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(_ID, id);
        values.put(VALUE, value);
        // replace deletes any row with the same _id and then inserts, so this both adds a new
        // setting and changes an existing one.
        db.replace(TABLE_SETTINGS, null, values);
        db.close();
    }

    /**
     * Does the same replace per entry as addOrUpdateSettings, inside one transaction; when two
     * entries share a key, the later value is the one kept.
     */
    public void addOrUpdateSettingsMultiple(List<Settings> SList){
        Log.d("update settings", SList.toString());
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");
        for(Settings iset : SList){
            Log.d("update settings", iset.get_key()+" = "+iset.get_value());
            ContentValues values = new ContentValues();
            values.put(_ID, iset.get_key());
            values.put(VALUE, iset.get_value());
            db.replace(TABLE_SETTINGS, null, values);
        }
        db.execSQL("END TRANSACTION");
        db.close();
    }

    /**
     * Returns the stored text, or an empty string when no row has this id; the loop runs at most
     * once because _id is the primary key.
     */
    public String getSetting(String id) {
        String p = "";
        String selectQuery = "SELECT "+VALUE+" FROM "+TABLE_SETTINGS+" WHERE "+_ID+"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            do {
                p = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.d("getSettings", id+" = "+p);
        return p;
    }
    /**
     * Returns 0 when the id is absent or its stored value is NULL. Integer.valueOf parses the
     * rest, so "12" gives 12, while text such as "1.5" throws NumberFormatException.
     */
    public int getSettingINT(String id) {
        String p = null;
        String selectQuery = "SELECT "+VALUE+" FROM "+TABLE_SETTINGS+" WHERE "+_ID+"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            do {
                p = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.d("getSettingINT", id+" = "+p);
        if(p == null) return 0;
        return Integer.valueOf(p);
    }

    /**
     * tableName is passed to delete unchanged, so it has to name an existing table.
     */
    public void truncate(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName,"",null);
        db.close();
    }
    public void clear_noatus() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // WHERE 1 is true for every row, so every bill is removed, unlike deleteNoat, which
            // removes only rows with one ddtd.
            String sql = "DELETE FROM " + TABLE_NOATUS + " WHERE 1;";
            Log.e("CLEAR DB", sql);
            db.execSQL(sql);
            db.close();
        }
    }

    public JSONArray getNoatusOfflineString() {
        JSONArray nList = new JSONArray();
        // Rows with save_time above zero are those not yet cleared by updateNoatusOffline; the
        // newest save_time comes first.
        String selectQuery = "SELECT rd,"+VALUE+",code,qty,total,noat,nhat,save_time,random_key FROM "
                + TABLE_NOATUS + " WHERE save_time > 0" + " ORDER BY `save_time` DESC ";

        Log.d("NOATUS OFFLINE",selectQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject noat = new JSONObject();
                try {
                    noat.put("rd", cursor.getString(0));
                    noat.put("value", cursor.getString(1));
                    noat.put("code", cursor.getString(2));
                    // qty is read as text, so it appears in the JSON as a string while the money
                    // fields are numbers.
                    noat.put("qty", cursor.getString(3));
                    noat.put("total", cursor.getDouble(4));
                    noat.put("noat", cursor.getDouble(5));
                    noat.put("nhat", cursor.getDouble(6));
                    // grandTotal adds nhat, noat and total in the same way as
                    // Noatus.get_GrandTotal, e.g. 1000 + 100 + 20 gives 1120.
                    noat.put("grandTotal", cursor.getDouble(6)+cursor.getDouble(5)+cursor.getDouble(4));
                    // save_time goes out as the decimal string of its long value, the same value
                    // updateNoatusOffline later matches on.
                    noat.put("save_time", String.valueOf(cursor.getLong(7)));
                    noat.put("random_key", cursor.getInt(8));
                    nList.put(noat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return nList;
    }


    /**
     * Probes for the datex column. A noatus table that lacks it gets the column added as TEXT,
     * while a table made by onCreate already has it and is left unchanged.
     */
    public void dbcheck(){
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            //When the Column does NOT exist it throws an Exception.
            db.rawQuery("SELECT datex FROM " + TABLE_NOATUS + " WHERE 1;", null).close();
        }catch (Exception e){
            e.printStackTrace();
            SQLiteDatabase dx = this.getWritableDatabase();
            dx.execSQL("ALTER TABLE "+TABLE_NOATUS+" ADD COLUMN datex TEXT;");
            dx.close();
        }
        db.close();
    }

}
