/*
 * Shows a full-screen clock page, loaded from the app's assets into a WebView, together with a
 * banner ad and an interstitial ad. The activity drives the page by loading javascript: URLs:
 * startClock on resume, stopClock on pause, and onBackKey when the page has asked to take the back
 * key. The page calls back through the object registered as "android" to save and reload string
 * settings in this activity's private preferences, take the back key, vibrate, lock the
 * orientation and show the interstitial. WebView runs those calls on a background thread, so
 * anything that touches the WebView or the ads is posted to mHandler, which runs its work on the
 * main thread. The only state shared between the two sides is backKeyCanceled, which the page
 * writes and onKeyDown reads.
 */
package com.belmevex.android.smoothclockfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

@SuppressLint("NewApi")
public class Main extends Activity {
	private static final String LOG_TAG = "SmoothClockFree";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	
	private WebView mWebView;
	private Handler mHandler = new Handler();
	private InterstitialAd mInterstitialAd;

	 private AdView adView = null;
	
	/**
	 * Set only by the page through cancelBackKey; while it is true, a first back press goes to the
	 * page instead of closing the activity.
	 */
	private boolean backKeyCanceled=false;
	
    /** Called when the activity is first created. */
    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webview);
        
        // Only Error subclasses are caught here, so an Exception thrown by these calls still ends
        // onCreate.
        try {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	
        	mWebView.setSystemUiVisibility(WebView.SYSTEM_UI_FLAG_LOW_PROFILE);
        	
        } catch (Error e) {
        	// This error can be ignored, 
        	// it's just about not being able to hide the system bar
        	Log.d(LOG_TAG,"Can't hide System bar");
        }
        
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        
        createAdView();
        
    	WebSettings webSettings = mWebView.getSettings();
    	webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
    	webSettings.setSupportZoom(false);
    	mWebView.setWebChromeClient(new MyWebChromeClient());
    	// Every @JavascriptInterface method of this object can be called from the page as a method
    	// of window.android.
    	mWebView.addJavascriptInterface(new AndroidJavaScriptInterface(), "android");
    	mWebView.setVerticalScrollbarOverlay(true);
    	mWebView.clearCache(true);        
    	mWebView.setBackgroundColor(0xFF303030);
    	
    	CookieSyncManager.createInstance(mWebView.getContext());
    	
    
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        
        mWebView.loadUrl("file:///android_asset/android.html");
        
        mWebView.setWebViewClient(new WebViewClient() {            	
        	// Load matching URLs in the webview itself, hand all others to an external app
			 @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  if((url.toLowerCase().startsWith("http1")) ||
				(url.toLowerCase().startsWith("https1")) ||
				(url.toLowerCase().startsWith("file"))){
				 mWebView.loadUrl(url);
			  }else{
				  try {
					  Uri uri = Uri.parse(url);
					  Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					  Main.this.startActivity(intent);
				  } catch (Exception e) {
					  Log.d(LOG_TAG,"Webview Error:"+ e.getMessage());				  
				  }
			  }
			  return true;
			 }
        });
        
        
	    // The interstitial is loaded once here and loaded again each time it is closed, so a
	    // finished load is normally ready for the next showInterstitial.
	    mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
	    
	    mInterstitialAd.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdClosed( ) { 
	    		// After closing, request a new interstitial
	    		requestNewInterstitial();
	    	}
	    });	    
	    
	    requestNewInterstitial();

	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    	    
    			
	}
	
    /**
     * Builds a new request on each call; the banner and the interstitial both load their ads with
     * it.
     */
    private AdRequest createAdRequest() {
    	// Registered test devices receive test ads
		return new AdRequest.Builder()
	        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	        .addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
	        .addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
	        .addTestDevice("B52B2B616C294B64F35E447D94444A91")
	        .addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB")
	        .addTestDevice("0989777BCBA17B682D2BA89190E52415")
	        .addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F")
	        .addTestDevice("72DB5B8C2DA607C878C2CE22DAA91C38")
	        .addTestDevice("6D0BF071924538B6B73C6D727819C675")
	        .addTestDevice("FCD30203521E4FA747854122AA025871")
	        .build();
    }	    
    
	private void requestNewInterstitial() {
	    mInterstitialAd.loadAd(createAdRequest());
	}
	
	/**
	 * If no ad has finished loading, the request is dropped rather than queued, and the page has
	 * to call interstitial() again later.
	 */
	private void showInterstitial() {
		
		Log.d(LOG_TAG,"Show interstitial 2");
		
	    if (mInterstitialAd.isLoaded()) {
	        mInterstitialAd.show();
	    }
	}     
	
	/**
	 * Any previous banner is removed from mainLayout and destroyed before the new one is added, so
	 * the layout holds at most one AdView. This runs from onCreate and again on each configuration
	 * change, because SMART_BANNER takes its size from the current screen width.
	 */
	private void createAdView() {
        LinearLayout layout = findViewById(R.id.mainLayout);
        
        if (adView != null) {
        	 layout.removeView(adView);
        	 adView.destroy();
        	 adView = null;
        }
        
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(adView);

        adView.loadAd(createAdRequest());
	}

    /**
     * Called only for configuration changes the activity handles itself; for any other change the
     * activity is recreated and onCreate builds the banner instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
         
         // Re-create the banner for the new configuration
	     createAdView();
	     Log.d(LOG_TAG,"New Ad");	         
    }        
	
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }	
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {	
    
	    // Only the first back event is sent to the page; key repeats, and every back press while
	    // the flag is false, go to super, which by default finishes the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && backKeyCanceled) { 
			mHandler.post(new Runnable() {
	    		public void run() {
    	    		mWebView.loadUrl("javascript:onBackKey()");       	    	         
	    		}
	    	});       			
	    	
    		return true;
    	}

        return super.onKeyDown(keyCode, event);        	
    }
    
    @Override
    public void onResume() {
    	// The call is queued rather than run inline, so the page is told to start only after
    	// onResume has returned.
    	mHandler.post(new Runnable() {
    		public void run() {
    			mWebView.loadUrl("javascript:startClock()");
    		}
    	});
  
    	if (adView != null) {
		   adView.resume();
    	}

    	// Hide the status bar again after a delay
		mHandler.postDelayed(new Runnable(){
			public void run() {					    	    		
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		},1500);
    	
    	super.onResume();
    }    

    @Override
    public void onPause() {
    	// The page is told to stop through the main-thread queue, so the call runs after onPause
    	// has returned.
    	mHandler.post(new Runnable() {
    		public void run() {
    			mWebView.loadUrl("javascript:stopClock()");
    	    }
    	});

    	if (adView != null) {
		   adView.pause();
    	}

    	super.onPause();
    }     

    @Override    
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {  
    	if (adView != null) {
    		adView.destroy();
    	}
    	
        Log.d(LOG_TAG,"Destroyed");        
    	super.onDestroy();
    }     
    
    /**
     * Alerts from the page are logged and confirmed at once, and returning true stops WebView from
     * showing a dialog, so the page can use alert() as a log.
     */
    final class MyWebChromeClient extends WebChromeClient {
    	
    	@Override
    	 public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
    		 Log.d(LOG_TAG,message);
    		 result.confirm();
    		 return true;
    	 }
    }
    final class AndroidJavaScriptInterface {
    	@JavascriptInterface
    	public void loadAll(final String callback) {
    		Log.d(LOG_TAG,"Load All");
    		// Preferences are read on the bridge thread. The cast to a String map matches
    		// storeValue, the only method shown that writes them and which only writes strings.
    		SharedPreferences SharePrefs = getPreferences(Context.MODE_PRIVATE);
    		final Map<String,String> storage = (Map<String,String>)SharePrefs.getAll();
    		// On the main thread, the callback is called once for each stored pair and then once
    		// with no arguments to mark the end. With no stored values, only that final call is
    		// made. For example, key "a" with value "it's" gives javascript:cb('a','it\'s').
    		mHandler.post(new Runnable() {
    			
    			public void run() {
    				
    				for (final String key: storage.keySet()) {							
    					// Escape for a single-quoted JavaScript string
    					final String value = storage.get(key).replace("\\", "\\\\").replaceAll("'","\\\\'");
    					final String safeKey = key.replace("\\", "\\\\").replace("'", "\\'");
    					Log.d(LOG_TAG,value);
    					
    					String url = "javascript:"+callback+"('"+safeKey+"','"+value+"')";
    					Log.d(LOG_TAG,url);
    					
    					mWebView.loadUrl(url);
    				}
    				
    				mWebView.loadUrl("javascript:" + callback + "()" );
    				
    			}
    		});
    		
    	}
    	@JavascriptInterface
    	public void storeValue(String key, String value) {
    		SharedPreferences SharePrefs = getPreferences(Context.MODE_PRIVATE);
    		SharedPreferences.Editor SharePrefsEditor = SharePrefs.edit();
    		
    		SharePrefsEditor.putString(key, value);
    		
    		// commit writes to storage at once on the bridge thread; its result is ignored.
    		SharePrefsEditor.commit();
    		Log.d(LOG_TAG,"Stored: "+key + ": "+ value);
    	}
    	@JavascriptInterface
    	public void removeValue(String key) {
    		SharedPreferences  SharePrefs = getPreferences(Context.MODE_PRIVATE);
    		SharedPreferences.Editor SharePrefsEditor = SharePrefs.edit();
    		
    		SharePrefsEditor.remove(key);
    		SharePrefsEditor.commit();
    		Log.d(LOG_TAG,"Removed: "+key);
    	} 
    	@JavascriptInterface
    	public void cancelBackKey(boolean cancel) {
    		backKeyCanceled = cancel;
    	}    	
    	@JavascriptInterface
    	public void vibrate() {    		
    		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    	}
    	/**
    	 * Gives the page the platform API level so it can adjust to what the device supports.
    	 */
    	@JavascriptInterface
    	public int getVersion() {
    		return android.os.Build.VERSION.SDK_INT;    		
    	}
    	@JavascriptInterface
    	public void lockPortrait() {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} 
    	@JavascriptInterface
    	public void unlockPortrait() {
    		// UNSPECIFIED hands the choice of orientation back to the system, undoing
    		// lockPortrait.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}  
    	@JavascriptInterface
    	public void interstitial() {
    		Log.d(LOG_TAG,"Show interstitial");
    		// Posted because this method is called on the bridge thread and the ad is shown from
    		// the main thread.
    		mHandler.post(new Runnable() {
    			public void run() {
    				showInterstitial();
    			}    			
    		});
    	}    	
    }    
}
