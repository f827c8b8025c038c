/*
 * Creates and versions the SQLite file that holds the gamenotice table used by
 * GamenoticeDBController, taking the column names from the GamenoticeItem constants.
 */
package com.quadavan.privilege.gamenotice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

public class GamenoticeDBOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "gamenotice.db";
    public static final int DATABASE_VERSION = 1;

    public GamenoticeDBOpenHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        StringBuilder query = new StringBuilder();
        // Because id is declared INTEGER primary key, SQLite fills it when an insert leaves it
        // out, as GamenoticeItem.toContentValues does. create_time and is_read are INTEGER and the
        // other fields are VARCHAR.
        query.append("CREATE TABLE IF NOT EXISTS ").append(GamenoticeDBController.TABLE_NAME).
                append(String.format("(%s INTEGER primary key, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER, %s INTEGER )",
                        GamenoticeItem.ID,
                        GamenoticeItem.TITLE,
                        GamenoticeItem.TEXT,
                        GamenoticeItem.GAME_URL,
                        GamenoticeItem.WEAL_URL,
                        GamenoticeItem.CREATE_TIME,
                        GamenoticeItem.IS_READ
                        ));
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Any version change discards every stored notice: the rows are deleted, the table is
        // dropped, and onCreate rebuilds it empty.
        db.delete(GamenoticeDBController.TABLE_NAME, null, null);
        db.execSQL("DROP TABLE " + GamenoticeDBController.TABLE_NAME);
        onCreate(db);
    }
}
