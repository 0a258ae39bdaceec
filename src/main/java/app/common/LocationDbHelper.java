/*
 * Stores location strings as rows of the Location table in the SQLite database MyDB, version 1.
 * saveLocation appends a row, getLocations reads every row back and clearLocations deletes them
 * all.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LocationDbHelper extends SQLiteOpenHelper {
    public LocationDbHelper(Context context) {
        super(context, "MyDB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Location (id integer primary key, latlong text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the version passed to super rises; it drops the table, so every saved row
        // is lost.
        db.execSQL("DROP TABLE IF EXISTS Location");
        db.execSQL("create table Location (id integer primary key, latlong text)");
    }

    public boolean saveLocation(String latlong) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("latlong", latlong);
        db.insert("Location", null, contentValues);
        return true;
    }

    public ArrayList<String> getLocations() {
        ArrayList<String> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The query has no ORDER BY, so row order is SQLite's choice rather than a promised
        // insertion order.
        Cursor res = db.rawQuery("select * from Location", null);
        // On an empty table the cursor reports isAfterLast at once, so the loop is skipped and an
        // empty list is returned.
        res.moveToFirst();

        while(!res.isAfterLast()){
            array_list.add(res.getString(res.getColumnIndex("latlong")));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    public Integer clearLocations() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the result is the number of rows removed, 0 on an
        // empty table.
        return db.delete("Location",null,null);
    }
}
