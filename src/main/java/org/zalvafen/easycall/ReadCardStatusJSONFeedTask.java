/*
 * Posts a card's PIN, serial number and product name as a JSON body to a URL on a background
 * thread, then turns the reply into a CardStatus on the UI thread and passes it to display().
 * doInBackground unpacks its arguments and calls readJSONFeed, which returns the response body as
 * one string, or an empty string when the status isn't 200 or the request throws. onPostExecute
 * maps the reply's result code and active letter to enum values and scales the funds, falling back
 * to an unknown status on any parse error.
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

public class ReadCardStatusJSONFeedTask extends AsyncTask<String, Void, String> {
		
	/**
	 * Body lines are joined without separators. The client is shut down in finally, so its
	 * connections are released whether the request succeeds or fails.
	 */
	public String readJSONFeed(String URL, String PIN, String serialNumber, String appProduct) {
		StringBuilder stringBuilder = new StringBuilder();
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL);
		
        // A failure while building the object is only logged, and the request is still sent with
        // whatever fields were set.
        JSONObject json = new JSONObject();
        try {
	        json.put("PIN", PIN);
	        json.put("SerialNo", serialNumber);
	        json.put("AppProduct", appProduct);
        } catch(Exception e) {
        	Log.e("readJSONFeed", "Failed to create json object");
        }

		try {
	        String json_string = json.toString();
			httpPost.setEntity(new StringEntity(json_string, "UTF8"));
			httpPost.setHeader("Content-Type", "application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
			} else {
				Log.d("readJSONFeed", "Failed to get json response.");
			}
		} catch(Exception e) {
			Log.d("readJSONFeed", e.getLocalizedMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return stringBuilder.toString();
	}
	
	/**
	 * arg must hold at least four strings in the order URL, PIN, serial number, app product. Fewer
	 * throws ArrayIndexOutOfBoundsException before any request is made.
	 */
	protected String doInBackground(String... arg) {
		String URL = arg[0];
		String PIN = arg[1];
		String serialNumber = arg[2];
		String appProduct = arg[3];
		
		return readJSONFeed(URL, PIN, serialNumber, appProduct);
	}

	protected void onPostExecute(String result) {
		String fundsLeftString, currencyCode, descriptionString, codeString, activeString;
		int code = 0;
		float fundsLeft = 0;
		CardStatusActiveTypes active;
		CardStatusCodeTypes cardStatusCode;

		Log.d("onPostExecute", "result = " + result);

		// An empty or non-JSON result throws here, and display() then gets CARD_CODE_UNKNOWN.
		try {
			JSONObject jsonObject = new JSONObject(result);
			String jsonString = jsonObject.toString();
			Log.d("onPostExecute", jsonString);

			// Expects a reply of the form {"d":{"Status":{...},"Result":{...}}}; any missing key
			// aborts parsing the same way.
			JSONObject jsonResponse = jsonObject.getJSONObject("d");

			JSONObject jsonStatus = jsonResponse.getJSONObject("Status");
			fundsLeftString = jsonStatus.getString("FundsLeft");
			currencyCode = jsonStatus.getString("CurrencyCode");
			activeString = jsonStatus.getString("Active");

			JSONObject jsonResult = jsonResponse.getJSONObject("Result");
			codeString = jsonResult.getString("Code");
			descriptionString = jsonResult.getString("Description");
			// If Code isn't an integer, code stays 0, so a description of exactly "Success" still
			// yields CARD_CODE_SUCCESS.
			try {
				code = Integer.parseInt(codeString);
			} catch(NumberFormatException nfe) {
				Log.e("onPostExecute", "Error parsing code");
			}

			// Success needs both code 0 and the exact, case-sensitive description "Success". Code
			// 12 alone means an auth failure, whatever the description says.
			if(code == 0 && descriptionString.equals("Success")) {
				cardStatusCode = CardStatusCodeTypes.CARD_CODE_SUCCESS;
			} else if(code == 12) {
				cardStatusCode = CardStatusCodeTypes.CARD_CODE_AUTH_FAILURE;
			} else {
				cardStatusCode = CardStatusCodeTypes.CARD_CODE_UNKNOWN;
			}

			// Only the first character counts, so "Yes" and "Y" both give CARD_ACTIVE. Lowercase
			// letters fall through to CARD_UNKNOWN.
			if(activeString.length() > 0) {
				switch(activeString.charAt(0)) {
					case 'Y':
						active = CardStatusActiveTypes.CARD_ACTIVE;
						break;
					case 'N':
						active = CardStatusActiveTypes.CARD_INACTIVE;
						break;
					case 'P':
						active = CardStatusActiveTypes.CARD_PENDING;
						break;
					case 'S':
						active = CardStatusActiveTypes.CARD_BLOCKED_STOLEN;
						break;
					case 'F':
						active = CardStatusActiveTypes.CARD_BLOCKED_FRAUD;
						break;
					case 'H':
						active = CardStatusActiveTypes.CARD_STOCK;
						break;
					case 'X':
						active = CardStatusActiveTypes.CARD_EXPIRED;
						break;
					case 'C':
						active = CardStatusActiveTypes.CARD_CONSIGNMENT;
						break;
					default:
						active = CardStatusActiveTypes.CARD_UNKNOWN;
						break;
				}
			} else {
				active = CardStatusActiveTypes.CARD_UNKNOWN;
				Log.d("onPostExecute", "Failed to get card active field");
			}

			// A non-numeric FundsLeft throws NumberFormatException, which the outer catch turns
			// into the all-unknown fallback status.
			fundsLeft = Float.parseFloat(fundsLeftString);

			// Positive amounts are divided by 100, so "1250" becomes 12.5. Zero and negative
			// values are kept as sent.
			if(fundsLeft > 0) {
				fundsLeft /= 100;
			}

			CardStatus cardStatus = new CardStatus(cardStatusCode, descriptionString, currencyCode, fundsLeft, active);
			display(cardStatus);
		} catch(Exception e) {
			Log.d("onPostExecute", e.getLocalizedMessage());
			display(new CardStatus(CardStatusCodeTypes.CARD_CODE_UNKNOWN, "", "", 0, CardStatusActiveTypes.CARD_UNKNOWN));
		}
	}

	/**
	 * Receives every status that onPostExecute produces, including the fallback, and here only
	 * logs its description.
	 */
	protected void display(CardStatus cardStatus) {
		Log.d("display", "result " + cardStatus.getDescription());
	}
}
