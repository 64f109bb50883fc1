/*
 * Sends the locally stored profile to the backend SOAP service to create an account, then marks
 * the device as registered and opens MainActivity. onCreate reads the first row of tblUserDetails
 * into fields, picks the user or handyman web method by userType, and starts the matching
 * AsyncTask. Each task builds its request from those fields on a worker thread, and onPostExecute
 * checks the response text on the UI thread. The handyman path also reads tblPaymentTypes just
 * before sending.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class InitActivity extends Activity {

	/**
	 * These are the user-account defaults; onCreate overwrites both for handymen, and the tasks
	 * read both, so they must change together.
	 */
	String Reg_SOAP_ACTION = 
			"http://handymen.example/RegisterUserAccount";
    String METHOD_NAME = "RegisterUserAccount";
	
	SQLiteDatabase database;	
	
	String userType, firstName, surname, phoneCombo, gender, dob, 
	facebookID, cellNo, email, companyName,
			profession, qualifications, languages, age, isEmergency, postalAddress, nationalID;
	
	String payTypeCash, payTypeMobile, payTypeTransfer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		ImageView imgUserGraphic = (ImageView)findViewById(R.id.ImageView08);
		GlobalVariables gv = new GlobalVariables();
		
		DBHelper helper=new DBHelper(this);
		database=helper.getReadableDatabase();
		String selectSQL="SELECT * FROM tblUserDetails";
		Cursor c = database.rawQuery(selectSQL, null);
		
		// Only the first row is read; with an empty table moveToFirst returns false and the
		// following getString calls throw.
		c.moveToFirst();	
		
		userType = c.getString(c.getColumnIndex("userType"));
		firstName = c.getString(c.getColumnIndex("firstName"));
		surname = c.getString(c.getColumnIndex("surname"));
		phoneCombo = c.getString(c.getColumnIndex("userID"));	
		gender = c.getString(c.getColumnIndex("gender"));
		dob = c.getString(c.getColumnIndex("dob"));
		facebookID = c.getString(c.getColumnIndex("facebookID"));	
		cellNo = c.getString(c.getColumnIndex("cellNo"));			
		email = c.getString(c.getColumnIndex("email"));
		nationalID = c.getString(c.getColumnIndex("nationalID"));
		// Only the free-text fields pass through escapeText, which doubles single quotes; the
		// name, email and phone values are sent as stored.
		companyName = gv.escapeText(c.getString(c.getColumnIndex("companyName")));
		profession = gv.escapeText(c.getString(c.getColumnIndex("profession")));
		// These two come from IntroVariables static fields rather than from the table, so the
		// earlier intro screens must have set them.
		qualifications = gv.escapeText(IntroVariables.qualifications);
		languages = gv.escapeText(IntroVariables.languages);
		age = "0";
		isEmergency = c.getString(c.getColumnIndex("isEmergency"));
		postalAddress = gv.escapeText(c.getString(c.getColumnIndex("physAddress")));		
		
		// The cursor and database are closed before any task starts; getPayDetails and
		// markAsRegistered each open their own handle later.
		c.close();
		database.close();
		
		// Any userType other than exactly "user" takes the handyman path.
		if(userType.equals("user")){
			imgUserGraphic.setImageResource(R.drawable.creating);
			ConnProperties conProp = new ConnProperties();		
			UserRegistrationTask aRegTask = new UserRegistrationTask();
			aRegTask.execute(conProp.WebResponse);
		}
		else{
			Reg_SOAP_ACTION = "http://handymen.example/RegisterHandymanAccount";
		    METHOD_NAME = "RegisterHandymanAccount";
			imgUserGraphic.setImageResource(R.drawable.creating_handymen);
			ConnProperties conProp = new ConnProperties();		
			HandymanRegistrationTask aRegTask = new HandymanRegistrationTask();
			aRegTask.execute(conProp.WebResponse);								
		}						
	}
	
	//===================MAIN HANDYMAN REGISTRATION SUBCLASS=======================================================
	public class HandymanRegistrationTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);				
			// Runs on the worker thread and must come before the pay properties are added, because
			// it fills payTypeCash, payTypeMobile and payTypeTransfer.
			getPayDetails();
			request.addProperty("phoneCombo", phoneCombo);
			request.addProperty("firstName", firstName);	
			request.addProperty("surname", surname);
			request.addProperty("gender", gender);
			request.addProperty("dob", dob);
			request.addProperty("facebookID", facebookID);	
			request.addProperty("cellNo", cellNo);			
			request.addProperty("email", email);	
			request.addProperty("companyName", companyName);
			request.addProperty("profession", profession);	
			request.addProperty("postalAddress", postalAddress);			
			request.addProperty("nationalID", nationalID);
			request.addProperty("qualifications", qualifications);
			request.addProperty("languages", languages);	
			request.addProperty("age", age);
			request.addProperty("isEmergency", isEmergency);
			request.addProperty("payTypeCash", payTypeCash);	
			request.addProperty("payTypeMobile", payTypeMobile);	
			request.addProperty("payTypeTransfer", payTypeTransfer);	

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// Tells ksoap2 to format the envelope for .NET-style web services.
			envelope.dotNet = true;
			try {
				// The timeout argument is in milliseconds, so 100000 allows the call 100 seconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						conProp.URL, 100000);

				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				// If the call throws, result stays null, and onPostExecute then shows the
				// connection-error toast.
				result = envelope.getResponse().toString();	

				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {	
			try
			{
				// This is a substring test, so "1", "10" and "AlreadyRegistered" all count as
				// success; "1" is checked before "3", so "13" also succeeds. Only a response
				// containing "3" without "1" gets the server-error toast, and anything else, such
				// as "2", is only logged. A null result throws on contains and falls through to
				// the catch.
				if (result.contains("1") || result.contains("AlreadyRegistered"))
				{						
					Toast toast = Toast.makeText(InitActivity.this,"Registration complete", Toast.LENGTH_LONG);
					toast.show();
					markAsRegistered();
					startActivity(new Intent(InitActivity.this, MainActivity.class));	
					finish();
				}
				else if(result.contains("3"))
				{						
					Toast toast = Toast.makeText(InitActivity.this,"An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}
				
				// Runs after either branch, including after finish() on success; a null result
				// never reaches this line because contains has already thrown.
				Log.i("Connection",result);
			}
			catch(Exception ex){
				Toast toast = Toast.makeText(InitActivity.this,"Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
			}			
		}		
	}
	
	//===================MAIN USER REGISTRATION SUBCLASS=======================================================
		public class UserRegistrationTask extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... params) {
				// The user path sends only the eight identity properties; it does not read the
				// payment types.
				String result = null;
				ConnProperties conProp = new ConnProperties();
				SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);				
				
				request.addProperty("phoneCombo", phoneCombo);
				request.addProperty("firstName", firstName);	
				request.addProperty("surname", surname);
				request.addProperty("gender", gender);
				request.addProperty("dob", dob);
				request.addProperty("facebookID", facebookID);	
				request.addProperty("cellNo", cellNo);			
				request.addProperty("email", email);	

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				envelope.dotNet = true;
				try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							conProp.URL, 100000);

					androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
					result = envelope.getResponse().toString();	

					if (result == null) {
						Log.d("conn_error", "Result is NULL");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {	
				try
				{
					// Uses the same substring rules as the handyman task: "1" or
					// "AlreadyRegistered" means success, and "3" means a server error.
					if (result.contains("1") || result.contains("AlreadyRegistered"))
					{						
						Toast toast = Toast.makeText(InitActivity.this,"Registration complete", Toast.LENGTH_LONG);
						toast.show();
						markAsRegistered();
						startActivity(new Intent(InitActivity.this, MainActivity.class));	
						finish();
					}
					else if(result.contains("3"))
					{						
						Toast toast = Toast.makeText(InitActivity.this,"An error occured at the server, please try again.", Toast.LENGTH_LONG);
						toast.show();
					}
					
					Log.i("Connection",result);
				}
				catch(Exception ex){
					Toast toast = Toast.makeText(InitActivity.this,"Error connecting to the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}			
			}		
		}
	
	/**
	 * The update has no where clause, so every row of tblregstatus gets its setting changed to
	 * "1".
	 */
	public void markAsRegistered(){
		ContentValues insertValues=new ContentValues();
		insertValues.put("setting", "1");			 

		DBHelper helper=new DBHelper(this);
		this.database=helper.getReadableDatabase();    
		database.update("tblregstatus", insertValues, null, null);   
		database.close();
	}
	
	/**
	 * Reads only the first row of tblPaymentTypes and sends the three column strings as they are;
	 * an empty table makes getString throw, and that happens inside doInBackground.
	 */
	public void getPayDetails(){
		DBHelper helper=new DBHelper(this);
		database=helper.getReadableDatabase();
		String selectSQL="SELECT * FROM tblPaymentTypes";
		Cursor c = database.rawQuery(selectSQL, null);
		
		c.moveToFirst();	
		
		payTypeCash = c.getString(c.getColumnIndex("cash"));	
		payTypeMobile = c.getString(c.getColumnIndex("mobile"));
		payTypeTransfer = c.getString(c.getColumnIndex("transfer"));
		
		c.close();
		database.close();					
	}

}
