/*
 * Opens the AInAppPurchase.db SQLite file and creates its unconsumed table, which holds one
 * purchase token per row; the unique constraint rejects a duplicate token. onUpgrade does nothing,
 * so raising DATABASE_VERSION keeps the existing table as it is.
 */
package com.nordanix.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InAppPurchaseOpenHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "AInAppPurchase.db";
  private static final int DATABASE_VERSION = 1;

  public InAppPurchaseOpenHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE unconsumed (id integer primary key autoincrement, token string unique);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

}
