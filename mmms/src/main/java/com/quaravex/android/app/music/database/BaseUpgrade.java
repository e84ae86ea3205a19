package com.quaravex.android.app.music.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This is the abstract base class for all upgrade classes.
 */
public abstract class BaseUpgrade
{
   /**
    * Where clause for when only one argument is passed.
    */
   protected static final String WHERE_EQ_ONE_ARG = "%1$s = ?";

   /**
    * Executes the upgrade.
    * @param database Database to use.
    */
   public abstract void execute(SQLiteDatabase database);
}
