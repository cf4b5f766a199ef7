/*
 * Requests a GUID from the web service for a given PIN and serial, running the POST off the main
 * thread. doInBackground takes four positional strings and calls readJSONFeed, which sends the
 * product, PIN, serial and development flag as JSON. It returns the reply body, or an empty string
 * on failure. onPostExecute parses the GUID and result code from that body and passes both to
 * display(), which subclasses override.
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

public class GetAppToCreditCardJSONFeedTask extends AsyncTask<String, Void, String> {

	private static String TAG = GetAppToCreditCardJSONFeedTask.class
			.getCanonicalName();

	public String readJSONFeed(String AppProduct, String PIN, String SerialNo, String URL) {
		StringBuilder stringBuilder = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL);
		
		JSONObject object = new JSONObject();
		
		try {
	        object.put("AppProduct", AppProduct);
	        object.put("PIN", PIN);
	        object.put("SerialNo", SerialNo);
	        // The flag comes from AppConfig as the string "false", not as a JSON boolean.
	        object.put("IsDevelopment", AppConfig.CREDIT_CARD_PAYMENT_IS_DEVELOPMENT);
		} catch (Exception e) {
			Log.e(TAG, "readJSONFeed: Failed to create json object");
		}
		
		try {
			String sJSONData = object.toString();
			
	    	StringEntity se = new StringEntity(sJSONData, "UTF8");
	    	httpPost.setEntity(se);
	    	
	    	httpPost.setHeader("Content-Type","application/json");

	    	HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
	    	int iHTTPStatusCode = statusLine.getStatusCode();
    		
    		// A non-200 reply leaves the builder empty, so onPostExecute fails to parse it and
    		// display() is never called.
    		if(iHTTPStatusCode == HttpStatus.SC_OK){ 
        		HttpEntity entity = response.getEntity();
        		InputStream inputStream = entity.getContent();
        		
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                	stringBuilder.append(line);
                }
                inputStream.close();
    		} else {
    			Log.d(TAG, "readJSONFeed: Failed to get json response.");	
    		}
		} catch (Exception e) {
			Log.d(TAG + " readJSONFeed:", e.getLocalizedMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return stringBuilder.toString();
	}

	@Override
	protected String doInBackground(String... params) {
		// The order is fixed: product, PIN, serial number, URL.
		String AppProduct = params[0];
		String PIN = params[1];
		String SerialNo = params[2];
		String URL = params[3];
		
		return readJSONFeed(AppProduct, PIN, SerialNo, URL);
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "onPostExecute: result = " + result);
		
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			String jsonResultString = jsonObject.toString();
			Log.d(TAG, "onPostExecute: jsonResultString: " + jsonResultString);
			
			JSONObject jData = jsonObject.getJSONObject("d");
			
			String sGUID = jData.getString("GUID");
						
			JSONObject jResult = jData.getJSONObject("Result");
			String sResultCode = jResult.getString("Code");
			String sResultDescription = jResult.getString("Description");
			
			// An unparsable Code leaves 0 here, so display() then receives 0 whatever the service
			// actually sent.
			int resultCode = 0;
			try {
				resultCode = Integer.parseInt(sResultCode);
			}
			catch(NumberFormatException nfe) {
				Log.e(TAG, "onPostExecute: Error parsing code");
			}
			
			// This branch only logs. display() gets the GUID and code either way, so callers must
			// judge the code themselves; 0 is what accompanies "Success".
			if (resultCode == 0 && sResultDescription.equals("Success")) {
				Log.d(TAG, "onPostExecute: Success");
			} else {
				Log.d(TAG, "onPostExecute: Result: " + resultCode);
			}
            display(sGUID, resultCode);
		} catch (Exception e) {
			Log.d(TAG, "onPostExecute: " + e.getLocalizedMessage());
		}
	}

	 /**
	  * The first argument holds the GUID, and errorCode is the parsed service code.
	  */
	 protected void display(String result, int errorCode) {
		 Log.d(TAG, "display: result " + errorCode + " guid " + result);
	 }
}
