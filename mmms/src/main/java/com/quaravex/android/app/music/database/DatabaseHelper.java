package com.quaravex.android.app.music.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.database.tables.DownloadedTracks;
import com.quaravex.android.app.music.utils.android.AndroidHelper;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This class re-creates the database on creation and runs migrations on
 * database updates. It is implemented as a Singleton.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

   // the upgrade steps in a database schema version
   // index = target version, contains data of transition from the previous to the target version
   private UpgradeStep[] upgradeSteps;

   // the single instance of the class
   private static DatabaseHelper instance = null;
   /**
    * The super constructor call can only use static state, so the name is read from resources into
    * a static before the instance is built.
    */
   private static String databaseName = null;

   // the application context to use
   private Context context;

   /**
    * Returns the single instance of the class.
    * @param context The application context to use.
    * @return The single instance.
    */
   public static DatabaseHelper getInstance(Context context)
   {

      // Only the first caller's context and name are used; later calls return the existing
      // instance and ignore their argument.
      if (instance == null)
      {
         // load some parameters from the string resources
         databaseName = context.getResources().getString(
               R.string.database_databaseHelper_databaseName);

         // create a new instance (with application context)
         instance = new DatabaseHelper(context.getApplicationContext());
      }

      return instance;
   }

   /**
    * Constructor - calls the super class constructor.
    * @param context The application context to use.
    */
   private DatabaseHelper(Context context)
   {
      // This version must equal the last index of upgradeSteps, because onUpgrade reads
      // upgradeSteps[endVersion]; raising it to 14 without an entry at index 14 fails with an
      // ArrayIndexOutOfBoundsException.
      super(context, databaseName, null,
            13);

      this.context = context;

      // create an upgrade step for each app version migration
      upgradeSteps = new UpgradeStep[14];  // v0 is special for upgrade only
      // Only indices 7 and up are ever read: any start below 7 jumps straight to step 7, so one
      // re-create run covers steps 1 to 6.
      upgradeSteps[0] = null;
      upgradeSteps[1] = new UpgradeStep(1, UpgradeType.RECREATE_V001_V007);   // re-create database
      upgradeSteps[2] = new UpgradeStep(2, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[3] = new UpgradeStep(3, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[4] = new UpgradeStep(4, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[5] = new UpgradeStep(5, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[6] = new UpgradeStep(6, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[7] = new UpgradeStep(7, UpgradeType.RECREATE_V001_V007);
      upgradeSteps[8] = new UpgradeStep(8, UpgradeType.SQL_SCRIPT);
      // A CODE step loads V009Upgrade from this package by name, so renaming or moving that class
      // breaks this upgrade at runtime.
      upgradeSteps[9] = new UpgradeStep(9, UpgradeType.CODE);
      upgradeSteps[10] = new UpgradeStep(10, UpgradeType.SQL_SCRIPT);
      upgradeSteps[11] = new UpgradeStep(11, UpgradeType.SQL_SCRIPT);
      upgradeSteps[12] = new UpgradeStep(12, UpgradeType.SQL_SCRIPT);
      upgradeSteps[13] = new UpgradeStep(13, UpgradeType.SQL_SCRIPT);
   }

   /**
    * New installs get only this schema and run no migration, so every schema change belongs both
    * here and in a migration script.
    */
   @Override
   public void onCreate(SQLiteDatabase database)
   {
      // just run the "create table" scripts
      database.beginTransaction();
      try
      {
         // DownloadedTracks
         database.execSQL(DownloadedTracks.getTableCreateString());

         // [END]
         database.setTransactionSuccessful();
      }
      finally
      {
         database.endTransaction();
      }
   }

   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
   {
      // A start version equal to or above the target does nothing here.
      if (oldVersion < newVersion)
      {
         // check for re-creation first (versions before 7), no migration possible
         if (oldVersion < 7)
         {
            // Example: from 3 to 13 this runs the re-create script once as 3 to 7, then the loop
            // runs 7 to 8 through 12 to 13, seven steps in all.
            upgradeVersion(database, oldVersion, 7);
         }

         // run all migrations subsequently
         for (int version = Math.max(7, oldVersion); version < newVersion; version++)
         {
            // Each step commits in its own transaction; an exception ends onUpgrade, so no later
            // step runs.
            upgradeVersion(database, version, version + 1);
         }
      }
   }

   /**
    * Upgrades the database version.
    * @param database Database to use.
    * @param startVersion Version to start.
    * @param endVersion Version to end.
    */
   private void upgradeVersion(SQLiteDatabase database,
         int startVersion,
         int endVersion)
   {

      // log output
      Logger.debug(R.string.databaseHelper_upgrading, startVersion, endVersion);

      // find data for the upgrade step
      UpgradeStep step = upgradeSteps[endVersion];

      // execute database migration by the given type inside a transaction
      database.beginTransaction();
      try
      {
         switch (step.getType())
         {
            case RECREATE_V001_V007:
               // The step's version is not used here; every re-create step runs the same script.
               executeSqlFile(context, database,
                     "database/mmms/v001_v007_create.sql");
               break;

            case SQL_SCRIPT:
               runMigrationScript(database, step);
               break;

            case CODE:
               executeUpgradeClass(database, step);
               break;

            default:
               break;
         }

         // and finally mark transaction as success
         database.setTransactionSuccessful();
      }
      catch (SQLiteException e)
      {
         // Only SQLiteException is rewrapped with the version pair; other runtime exceptions pass
         // unchanged, and in both cases the finally block ends the transaction without success,
         // rolling this step back.
         throw new SQLiteException(context.getString(R.string.databaseHelper_upgradeFailed,
               startVersion, endVersion));
      }
      finally
      {
         database.endTransaction();
      }

      // log output
      Logger.debug(R.string.databaseHelper_upgradeSucceeded, startVersion, endVersion);
   }

   /**
    * Executes the SQL file that makes up a migration to the given version number.
    * @param database Database to use.
    * @param step Data for the update step.
    */
   private void runMigrationScript(SQLiteDatabase database, UpgradeStep step)
   {
      String sqlFilePath = getMigrationScriptPath(step.getVersion());
      executeSqlFile(context, database, sqlFilePath);
   }

   /**
    * Gets the SQL file path of an database upgrade.
    * @param targetVersion Version the migration leads to.
    * @return The file path.
    */
   private String getMigrationScriptPath(int targetVersion)
   {
      // Example: target 8 gives "database/mmms/v008_migrate.sql", target 13 gives
      // "database/mmms/v013_migrate.sql".
      return String.format(Locale.US, "database/mmms/v%1$03d_migrate.sql", targetVersion);
   }

   /**
    * Executes a SQL file in the assets folder. If the file doesn't contain a transaction statement (BEGIN; COMMIT;),
    * this method should be run within a transaction.
    * @param context Application context to use.
    * @param database Database to use.
    * @param sqlFilePath Path to the sql file.
    */
   private void executeSqlFile(Context context, SQLiteDatabase database, String sqlFilePath)
   {
      String sqlString;
      try
      {
         sqlString = AndroidHelper.readAssetFileContents(context, sqlFilePath);
      }
      catch (IOException e)
      {
         // A missing asset becomes a SQLiteException naming the path, which upgradeVersion rewraps
         // with the versions.
         throw new SQLiteException(context.getString(R.string.databaseHelper_executingSqlFailed,
               sqlFilePath, e.getMessage()));
      }

      // split the file by the statement delimiter ";"
      try
      {
         // Every ";" ends a statement, so a script must not contain a semicolon inside a string
         // literal, comment or trigger body.
         String[] sqlStatements = sqlString.split(";");
         for (String sqlStatement : sqlStatements)
         {
            // Skips the blank piece after the final ";" and any whitespace-only gaps.
            if (!StringUtil.isNullOrEmpty(sqlStatement.trim()))
            {
               database.execSQL(sqlStatement);
            }
         }
      }
      catch (SQLException e)
      {
         throw new SQLiteException(context.getString(R.string.databaseHelper_executingSqlFailed,
               sqlFilePath, e.getMessage()));
      }
   }

   /**
    * Executes a Java class for a database migration step.
    * @param database Database to use.
    * @param step Data for the upgrade step.
    */
   private void executeUpgradeClass(SQLiteDatabase database,
         UpgradeStep step)
   {
      // get the upgrade step's implementing class
      String className = String.format(Locale.US, "%1$s.V%2$03dUpgrade",
            this.getClass().getPackage().getName(), step.getVersion());
      try
      {
         // The class needs a public no-argument constructor and a public execute(SQLiteDatabase);
         // extending BaseUpgrade supplies the method.
         Class<?> theClass = Class.forName(className);
         Object upgrade = theClass.newInstance();
         Method upgradeMethod = theClass.getMethod("execute", new Class[]
         { SQLiteDatabase.class });

         // run the upgrade
         upgradeMethod.invoke(upgrade, new Object[]
         { database });
      }
      catch (ClassNotFoundException e)
      {
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_ClassNotFound,
               className, e.getMessage()));
      }
      catch (InstantiationException e)
      {
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_CannotInstantiate,
               className, e.getMessage()));
      }
      catch (IllegalAccessException e)
      {
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_CannotInstantiate,
               className, e.getMessage()));
      }
      catch (NoSuchMethodException e)
      {
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_NoMethod,
               className, "execute", e.getMessage()));
      }
      catch (IllegalArgumentException e)
      {
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_CannotCallMethod,
               className, "execute", e.getMessage()));
      }
      catch (InvocationTargetException e)
      {
         // Any exception thrown inside execute, including a SQLiteException, arrives wrapped here
         // and is reported as a failed method call.
         throw new SQLiteException(context.getString(
               R.string.databaseHelper_executingCodeFailed_CannotCallMethod,
               className, "execute", e.getMessage()));
      }
   }

   /**
    * This enum specifies the different possible upgrade types for a step.
    */
   private static enum UpgradeType
   {
      /** Actually re-create the database */
      RECREATE_V001_V007,

      /** Run SQL in a file */
      SQL_SCRIPT,

      /** Runs implementation */
      CODE
   }

   /**
    * This class specifies the data of a single ugrade step.
    */
   private static class UpgradeStep
   {

      public int getVersion()
      {
         return version;
      }

      public UpgradeType getType()
      {
         return type;
      }

      private int version;
      private UpgradeType type;

      UpgradeStep(int version, UpgradeType type)
      {
         this.version = version;
         this.type = type;
      }
   }

}
