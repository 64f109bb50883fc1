package com.lorlalix.handymen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. It is built from the script in assets (handymen.sql), which creates
 * every table and the rows the app expects to find: the single rows that the screens update and
 * read back, and the list of trades. Callers open it with getReadableDatabase, also for writes,
 * and close it after each use.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "handymen.db";
	private static final String DB_SCRIPT = "handymen.sql";
	
	private Context myContext;
	
	public DBHelper(Context context)
	{
		super(context, DB_NAME, null, 1);
		myContext = context;
	}
	
	//A database that is not on the device yet is built from the script when it is first opened
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			runScript(db);
		}
		catch (IOException e)
		{
			throw new SQLException("Could not read " + DB_SCRIPT, e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	//Makes sure the database exists: opening it runs onCreate only when it doesn't exist yet
	public void createDataBase(Context context)
	{
		getReadableDatabase();
	}
	
	//Replaces whatever the database holds with a fresh one built from the script
	public void copyDataBase() throws IOException
	{
		SQLiteDatabase db = getReadableDatabase();
		
		db.beginTransaction();
		try
		{
			//Drop every table of the app, then run the script again
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
				c.moveToNext();
			}
			c.close();
			
			runScript(db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	//Runs the script one statement at a time: a statement ends with ';' at the end of a line, and
	//lines starting with "--" are comments
	private void runScript(SQLiteDatabase db) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(myContext.getAssets().open(DB_SCRIPT), "UTF-8"));
		StringBuilder statement = new StringBuilder();
		String line;
		
		try
		{
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("--"))
					continue;
				
				statement.append(line).append(' ');
				if (line.endsWith(";"))
				{
					db.execSQL(statement.toString());
					statement.setLength(0);
				}
			}
		}
		finally
		{
			reader.close();
		}
	}
}
