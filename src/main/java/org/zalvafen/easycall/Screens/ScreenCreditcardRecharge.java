package org.zalvafen.easycall.Screens;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.R;

@SuppressLint("SetJavaScriptEnabled") public class ScreenCreditcardRecharge extends BaseScreen{
	private final static String TAG = ScreenCreditcardRecharge.class.getCanonicalName();

	protected String web;
	
	public ScreenCreditcardRecharge() {
		super(SCREEN_TYPE.CREDITCARD_RECHARGE_T, TAG);
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_creditcard_recharge);
		
		Bundle extras = getIntent().getExtras();
				
		if (extras != null) {
			// Stays null when the intent has no extras or no "website" key.
			web = extras.getString("website");
			Log.d(TAG, "website: " + web);
		}
		
		WebView creditCardWebView = (WebView) findViewById(R.id.screen_creditcard_recharge_webview);
		// Each visit starts without saved form entries or back history.
		creditCardWebView.clearFormData();
		creditCardWebView.clearHistory();

		creditCardWebView.setWebViewClient(new MyWebViewClient());
		
		WebSettings webSettings = creditCardWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.OFF);
		webSettings.setAllowFileAccess(false);

		creditCardWebView.loadUrl(web);
		creditCardWebView.clearCache(true);
	}
    
    private class MyWebViewClient extends WebViewClient {
		
    	
    	/**
    	 * Returning true cancels the navigation; false lets this WebView load it. Only the one
    	 * exact host is accepted, so subdomains, other hosts and URLs without a host are blocked.
    	 * The first loadUrl() in onCreate does not pass through here.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		//Parse the url using Uri class and get the host of the url 
    		String hostName = Uri.parse(url).getHost();
    		boolean retval;
    		
    		//Check if the Host of the URL being loaded (hostName) matches the allowed host 
    		//if host matches then return false as this url can be loaded inside our app WebView, 
    		//otherwise return true as we are not allowed to load this url 
    		//   through our app
    	    if (hostName != null && hostName.equals(AppConfig.CREDIT_CARD_DOMAIN)) {
    	        retval = false;
    	    }
    	    else {
    	    	Log.d(TAG, "shouldOverrideUrlLoading trying to redirect to illegal host ");
    	    	retval = true;
    	    }
    	    
    		return retval;
    	} 
    }

}
