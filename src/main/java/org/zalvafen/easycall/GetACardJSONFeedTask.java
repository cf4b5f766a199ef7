/*
 * Requests a new card from the web service off the main thread and turns the reply into a Card.
 * doInBackground unpacks six positional strings and calls readJSONFeed, which posts them as JSON
 * and returns the reply body, or an empty string when the request fails. onPostExecute parses that
 * body on the UI thread, maps the service code to a GetACardResultCode, checks that the PIN and
 * serial are numeric, and passes a Card to display(), which subclasses override.
 */
package org.zalvafen.easycall;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GetACardJSONFeedTask extends AsyncTask<String, Void, String> {

	private final static String TAG = GetACardJSONFeedTask.class
			.getCanonicalName();
	
	/**
	 * Blocks on the network, so it is called from doInBackground. A failure while building the
	 * JSON is only logged, and the request still goes out.
	 */
	public String readJSONFeed(String AppProduct, 
			String PromoCode, 
			String EmailAddress, 
			String Advertising,
			String URL,
			String phoneID) {
		StringBuilder stringBuilder = new StringBuilder();
		// A new client is created for each call; the finally block shuts it down on every path.
		HttpClient httpClient = new DefaultHttpClient();
		Log.d("GetACardJSONFeedTask", "phoneID " + phoneID);
		
		HttpPost httpPost = new HttpPost(URL);
		
		JSONObject object = new JSONObject();
		
		try {
	        object.put("AppProduct", AppProduct);
	        object.put("PromoCode", PromoCode);
	        object.put("EmailAddress", EmailAddress);
	        object.put("Advertising", Advertising);
	        object.put("PhoneID", phoneID);
		} catch (Exception e) {
			Log.e(TAG, "readJSONFeed Failed to create json object");
		}
		
		try {
			String sJSONData = object.toString();
			
	    	StringEntity se = new StringEntity(sJSONData, "UTF8");
	    	httpPost.setEntity(se);
	    	
	    	httpPost.setHeader("Content-Type","application/json");

	    	HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
	    	int iHTTPStatusCode = statusLine.getStatusCode();
    		
    		// Only a 200 reply is read. Any other status yields an empty string, which then fails
    		// JSON parsing in onPostExecute and reaches display() as GETACARD_UNKNOWN.
    		if(iHTTPStatusCode == HttpStatus.SC_OK){ 
        		HttpEntity entity = response.getEntity();
        		InputStream inputStream = entity.getContent();
        		
                // Lines are joined without separators, which is harmless for JSON because raw
                // newlines there can only be whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                	stringBuilder.append(line);
                }
                inputStream.close();
    		} else {
    			Log.d(TAG, "readJSONFeed Failed to get json response.");	
    		}
		} catch (Exception e) {
			// Network and I/O errors end here and return whatever text was read so far, which then
			// fails parsing.
			Log.d(TAG + " readJSONFeed", e.getLocalizedMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return stringBuilder.toString();
	}

	@Override
	protected String doInBackground(String... params) {
		// The order is fixed: product, promo code, email, advertising, URL, phone ID. Fewer than
		// six parameters throws ArrayIndexOutOfBoundsException.
		String AppProduct = params[0];
		String PromoCode = params[1];
		String EmailAddress = params[2];
		String Advertising = params[3];
		String URL = params[4];
		String phoneID = params[5];
		
		return readJSONFeed(AppProduct, PromoCode, EmailAddress, Advertising, URL, phoneID);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The response carries the card PIN, so it is not written to the log.
		Log.d(TAG, "onPostExecute result received");
		
		try {
			// Expects {"d":{"PIN","SerialNo","Result":{"Code","Description"}}}. Any missing key
			// throws, is caught below, and display() then gets GETACARD_UNKNOWN.
			JSONObject jsonObject = new JSONObject(result);
			
			JSONObject jData = jsonObject.getJSONObject("d");
			
			String sPIN = jData.getString("PIN");
			String sSerialNo = jData.getString("SerialNo");
						
			JSONObject jResult = jData.getJSONObject("Result");
			String sResultCode = jResult.getString("Code");
			String sResultDescription = jResult.getString("Description");
			
			// If Code does not parse, resultCode stays 0 and success rests on the description
			// alone: Code "x" with Description "Success" still yields GETACARD_SUCCESS.
			int resultCode = 0;
			try {
				resultCode = Integer.parseInt(sResultCode);
			}
			catch(NumberFormatException nfe) {
				Log.e(TAG, "onPostExecute Error parsing code");
			}
			
			GetACardResultCode getACardResultCode;
			
			// Code 0 with any description other than exactly "Success" falls through to
			// GETACARD_UNKNOWN.
			if (resultCode == 0 && sResultDescription.equals("Success"))
				getACardResultCode = GetACardResultCode.GETACARD_SUCCESS;
			else if (resultCode == 30)
				getACardResultCode = GetACardResultCode.GETACARD_NO_CARDS_LEFT;
			else if (resultCode == 80)
				getACardResultCode = GetACardResultCode.GETACARD_EXCEEDED_CARDS_LIMIT;
			else
				getACardResultCode = GetACardResultCode.GETACARD_UNKNOWN;
			
			// Only a success result is checked. A failed check downgrades the code, but the Card
			// still carries the raw strings.
			if (getACardResultCode == GetACardResultCode.GETACARD_SUCCESS) {
				// Check that the PIN and the serial number are numeric.
				
                try {
                 // Parsed as a long because a ten-digit PIN such as 9999999999 exceeds the int
                 // maximum of 2147483647.
                 Long.parseLong(sPIN);
             	}
                catch(NumberFormatException nfe)  
                {  
                    getACardResultCode = GetACardResultCode.GETACARD_CANT_GET_SERIAL_OR_PIN;
             		nfe.printStackTrace();
                }				
                try {
                 Integer.parseInt(sSerialNo);
             	}
                catch(NumberFormatException nfe)  
                {  
                    getACardResultCode = GetACardResultCode.GETACARD_CANT_GET_SERIAL_OR_PIN;
             		nfe.printStackTrace();
                }
			}
			
            display(new Card(sPIN, sSerialNo, getACardResultCode));

		} catch (Exception e) {
			Log.d(TAG + " onPostExecute", e.getLocalizedMessage());
			// The PIN and serial are passed as empty strings, so display() must check the code
			// before using them.
			display(new Card("", "", GetACardResultCode.GETACARD_UNKNOWN));
		}
	}

	 /**
	  * Runs on the UI thread. This version only logs the code and serial and leaves the PIN out.
	  */
	 protected void display(Card card) {
		 Log.d(TAG, "display result " + card.getGetACardResultCode() + 
				 " serial " + card.getSerialNumber());
	 }
}
