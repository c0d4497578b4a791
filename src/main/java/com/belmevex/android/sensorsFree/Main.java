/*
 * Hosts a sensor dashboard that runs as HTML and JavaScript in a WebView and feeds it readings
 * from the device. Location, accelerometer, compass heading and barometer values arrive on sensor
 * and location callbacks and are turned into javascript: URLs posted through mHandler to the GUI
 * thread, where the page functions setLocation, setAcceleration, setHeading and setBarometerValue
 * receive them. The page calls back through the object registered as "android" to request
 * location, store key/value data, play sounds, show ads and pause the stream. Listening starts in
 * onResume and stops in onPause, and the pauseUpdates flag suppresses sends without unregistering
 * anything.
 */
package com.belmevex.android.sensorsFree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

/**
 * The activity itself is passed to requestLocationUpdates for both the GPS and network providers,
 * so positions from either arrive in onLocationChanged and both requests are removed together by
 * removeUpdates(this).
 */
public class Main extends Activity implements LocationListener {
	private static final String LOG_TAG = "SensorsFree";

    //Location Interface
	private LocationManager myManager;              // Android location - location manager provider
	/**
	 * Created during construction on the main thread, so posted runnables run on the GUI thread;
	 * every WebView call made from sensor callbacks or from the JavaScript bridge, whose methods
	 * run on a separate thread, goes through it.
	 */
	private Handler mHandler = new Handler();       // Handler for Android GUI thread
	private WebView mWebView;                       // WebView reference
	private Location lastLocation = null;           // Last valid location read
    /**
     * Checked by each sensor listener and by sendLocationUpdate before sending; listeners stay
     * registered while it is true, so readings are dropped rather than queued.
     */
    private boolean pauseUpdates = false;           // Pause update if true.
    
    //Sensors
    private SensorManager sm;                       // Sensor manager
    private Sensor mPressure;                       // Pressure / Barometer
    private Sensor mAccelerometer;                  // Accelerometer
    private Sensor mOrientation;                    // Orientation / Compass
 
    /**
     * Screen-dim wake lock acquired in onResume and released in onPause, so it is held only while
     * the activity is in the foreground.
     */
    private PowerManager.WakeLock wl;

    //Status
    private int pressureAvailable = 0;         // 2 - available, 1 - not availble, 0 - not checked
    /**
     * Set once by the page through getPressureSensor and never cleared; until then barometer
     * readings are not forwarded and startListening does not announce the sensor. Together with
     * pressureAvailable it forms a handshake: whichever of startListening and getPressureSensor
     * runs second sends startBarometer or noBarometer, and both run synchronized on the activity
     * so the two fields change as a pair.
     */
    private boolean appStarted = false;        // App Started or not.
	
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int FINE_LOCATION_PERMISSION = 0;
    private static final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    
    // Advertisement view
    private AdView adView = null;
    /**
     * Reloaded after each close through the listener set in onCreate, so a loaded ad is normally
     * ready the next time the page asks for one.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * When true, set by the page through cancelBackKey, the first press of the back key is handed
     * to the page's onBackKey instead of closing the activity.
     */
    private boolean backKeyCanceled=false;
    private MediaPlayer mPlayer = null;             // Sound played for the page, null when none
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be requested before setContentView, because window features cannot be changed once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webview);
        createAdView();

        // Password and form saving are off, JavaScript is on for the page scripts and the bridge,
        // and zoom is off so the layout keeps its size.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach LocationJavaScriptInterface as window.android; only its
        // @JavascriptInterface methods are callable from JavaScript.
        mWebView.addJavascriptInterface(new LocationJavaScriptInterface(), "android");
        mWebView.setVerticalScrollbarOverlay(true);
        // Clearing the cache on each creation makes the asset pages load without a stale cached
        // copy.
        mWebView.clearCache(true);
        mWebView.setBackgroundColor(0xFF404040);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by density give the size in density-independent units; for example 1200
        // by 1920 pixels at density 2.0 gives 600 by 960, which passes the 500 test below and
        // loads iPad.html, while 720 by 1280 at 2.0 gives 360 by 640 and loads index.html.
        double width = metrics.widthPixels/metrics.density;
        double height = metrics.heightPixels/metrics.density;
        if (width > 500 && height > 500) {
            mWebView.loadUrl("file:///android_asset/iPad.html");
        } else {
            mWebView.loadUrl("file:///android_asset/index.html");
        }
        
        myManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no such sensor; startListening relies
        // on registerListener returning false in that case to report the barometer as missing.
        mPressure = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);  
        mAccelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
        // Each of the three may be null on a device without that sensor.
        mOrientation = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        //Keeps the screen on while the activity is in the foreground
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SensorsFree: Sensors Free"); 
        
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Requesting a new ad whenever one closes keeps one loaded between showings; the first
        // request is made just below.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        
    }

    /**
     * Builds the request used both for the banner and for each interstitial; the listed device IDs
     * receive test ads instead of live ones.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder()
        		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        		.addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
        		.addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
        		.addTestDevice("B52B2B616C294B64F35E447D94444A91")
        		.addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB")
        		.addTestDevice("0989777BCBA17B682D2BA89190E52415")
        		.addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F")
        		.addTestDevice("72DB5B8C2DA607C878C2CE22DAA91C38")
        		.build();        
    }
    
    /** Called when intersitial can be requisted. */
    private void requestNewInterstitial() {
        AdRequest adRequest = createAdRequest();
        mInterstitialAd.loadAd(adRequest);
    }
    
    /** Called when interstitial is shown. */
    private void showInterstitial() {
        // If no interstitial has finished loading, the call does nothing and the page is not told.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }      
    }
    
    
    /** 
     * Create add view. 
     */
    private void createAdView() {
        LinearLayout layout = findViewById(R.id.mainLayout);
        
        // On a repeat call the old banner is removed from the layout and destroyed before a new
        // one is made, so the layout never holds two banners.
        if (adView != null) {
            layout.removeView(adView);
            adView.destroy();
            adView = null;
        }
        
        adView = new AdView(this);   
        adView.setAdUnitId(AD_UNIT_ID);
        // SMART_BANNER takes its width from the screen when it is created, so after a rotation a
        // new view is needed to match the new width.
        adView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(adView);

        
        AdRequest adRequest = createAdRequest();
        adView.loadAd(adRequest);
    }


    /**
     * When called, the WebView and its page stay as they are and only the banner is rebuilt for
     * the new screen width.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        createAdView();
        Log.d(LOG_TAG, "New Ad");
    }

    
    /**
     * Allow minimal window transparency
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    
    /**
     * Call backy key event handler in javascript
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event counts; repeats from holding the key, and any other key,
        // fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (backKeyCanceled) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // The page's onBackKey decides what back means; returning true consumes
                        // the event, so the activity does not close.
                        mWebView.loadUrl("javascript:onBackKey()");
                    }
                });
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);        
    }
        
    
    /**
     * Set onResume
     */
    @Override
    public void onResume() {
        startListening();
        // Paired with the release in onPause, so each resume acquires once and each pause releases
        // once.
        wl.acquire();

        super.onResume();
    }
    
    
    /**
     * Stop location + accelerometer updates when the Activity is no longer in focus
     */
    @Override
    public void onPause() {                
        // Unregisters location and sensor listeners first so no more readings are posted while
        // paused.
        stopListening();    
        wl.release();        
        super.onPause();
    }
        

    /**
     * On activity stop, make sure we stop Location and Accelerometers
     */
    @Override
    public void onStop() {
        // Repeats the unregistering done in onPause.
        stopListening();
        super.onStop();
    }

    /**
     * Destroy.
     */
    @Override
    public void onDestroy() {
        // adView is always set by createAdView in onCreate, so it is non-null here.
        adView.destroy();
        super.onDestroy();
    }

    
    /**
     * Start listening to sensors (GPS and accelerometer)
     */
    private synchronized void startListening() {
        // Location is requested first; it sends a position or an error to the page, or does
        // nothing when GPS is switched off.
        updateLocation();        
        
        // Register the listener so we can get accelerometer data
        sm.registerListener(accListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        
        sm.registerListener(orientationListener, mOrientation, SensorManager.SENSOR_DELAY_UI);
        
        // The return value is the availability test: on a device without a barometer mPressure is
        // null, registerListener returns false, and pressureAvailable becomes 1 instead of 2.
        final boolean available = sm.registerListener(pressureListener, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        pressureAvailable = available?2:1;
        Log.d(LOG_TAG, "Pressure Sensor available: " + available + " " + appStarted + " " + pressureAvailable);
        
        // If the page already called getPressureSensor it is told now; otherwise getPressureSensor
        // reports later from pressureAvailable. The result is captured in the final local
        // available so the runnable reports this registration.
        if (appStarted) {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "Set Pressure Sensor: " + available);
                    if (available) {
                        mWebView.loadUrl("javascript:startBarometer()");
                    } else {
                        mWebView.loadUrl("javascript:noBarometer()");
                    }
                }
            });
        }    
        
        
        
    }
    
        
    /**
     * Stop the  listeners for Android sensors (GPS and accelerometer)
     */
    private void stopListening() {
        // Remove all our listeners
        if (myManager != null) {
            // removeUpdates(this) removes both the GPS and the network requests made in
            // updateLocation.
            myManager.removeUpdates(this);
        }
        
        // Remove sensor listeners
        sm.unregisterListener(accListener);
        sm.unregisterListener(orientationListener);
        sm.unregisterListener(pressureListener);
    }

    
    
    /**
     * Sends an update to the WebView about the current Location information
     */
    private void sendLocationUpdate(final String message) {
        // While paused nothing is sent, not even the error; setPauseUpdates sends again when the
        // pause ends.
        if (pauseUpdates) return;
        // The fix seen when posting is sent, even if updateLocation clears the field before the
        // runnable runs.
        final Location lastLocation = this.lastLocation;
        
    	if (lastLocation != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    // altString stays null when the position has no altitude, so the JavaScript
                    // call receives the literal null in that position.
                    String altString = null;
                    int satellites = 0;
                    
                    if (lastLocation.hasAltitude()) {
                        altString = lastLocation.getAltitude() + "";
                    }
                    // The "satellites" value is read from the location's extras bundle; getInt
                    // returns 0 when the key is absent, as for a network position.
                    if (lastLocation.getExtras() != null) {
                        satellites = lastLocation.getExtras().getInt("satellites");
                    }
                    
                    
                    // Builds a call such as setLocation(48.1,11.5,null,12.0,0.0,0): latitude,
                    // longitude, altitude or null, accuracy in meters, speed in meters per second
                    // and satellite count.
                    mWebView.loadUrl("javascript:setLocation(" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() +
                            "," + altString + "," + lastLocation.getAccuracy() + "," + lastLocation.getSpeed() + "," + satellites +")");
                }
            });
    	} else {
            // With no position from any provider, the page gets a debug message and then
            // setLocation('error').
            mHandler.post(new Runnable() {
                public void run() {
            		mWebView.loadUrl("javascript:debug('update failed')");
                    mWebView.loadUrl("javascript:setLocation('error')");
                }
            });
    	}
    }
    
    
    
    @Override
    public void onProviderDisabled(String provider) {
    }

    
    @Override
    public void onProviderEnabled(String provider) {
    }

    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Listener if location has changed.
     */
    @Override
    public void onLocationChanged(Location location) {
       	// Each new position replaces lastLocation, so setPauseUpdates can resend the latest one
       	// after a pause.
       	lastLocation = location;
       	sendLocationUpdate("set location");
    }
    
    public void checkLocationPermission() {
        // Only fine location is checked here; when granted, updates start directly, otherwise the
        // system dialog is shown and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_TAG, "check permission");
    
            // Permission is not granted, request it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                   FINE_LOCATION_PERMISSION);
            
        } else {
            // Permission has already been granted
            updateLocation();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults is empty when the dialog is dismissed, which is treated as a denial and
            // reported to the page as setLocation('error', 'denied').
            case FINE_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateLocation();
                } else {
                    // Permission denied, report it to the web view.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mWebView.loadUrl("javascript:setLocation('error', 'denied')");
                        }
                    });            
                }
                return;
            }
        }
    }

    
    /**
     * Nothing happens unless the GPS provider is enabled; the page then gets neither a position
     * nor an error. With GPS on, either fine or coarse permission is enough to proceed.
     */
    public void updateLocation() {
        if (myManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
        	           (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) 
        	{
                mHandler.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:setLocation('error', 'denied')");
                    }
                });            
                return;
        	}

        	if (myManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        		// Zero minimum time and distance ask each provider for updates as often as it
        		// produces them; both deliver to onLocationChanged.
        		myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        	}
        	if (myManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        		myManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	}
       	
        	// The last known GPS position is preferred and the network one is used only when GPS
        	// has none, so the page can show a position before the first live update.
        	lastLocation = myManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
        	Log.d(LOG_TAG, "GPS:" + lastLocation);
        	if(lastLocation == null) {
        		if (myManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lastLocation = myManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					Log.d(LOG_TAG, "Network:" + lastLocation);
				}
			}
			if(lastLocation == null) {
				Log.d(LOG_TAG,"No Provider:" + myManager);
			}

			Log.d(LOG_TAG, "updateLocation:" + lastLocation);
			// Sends the cached position, or an error when neither provider had one; live positions
			// follow through onLocationChanged.
			sendLocationUpdate("updated");

        }
    }
    
    
    /**
     * Set Pause Value
     * @param pause
     */
    public void setPauseUpdates(boolean pause)
    {
        this.pauseUpdates = pause;
        
        // Ending a pause resends the last position at once, since positions that arrived during
        // the pause were stored but not sent.
        if (!pause) {
            sendLocationUpdate("After pause");
        }
    }
    
    
    /**
     * Listens for JavaScript alert messages and writes them to log file
     * @class MyWebChromeClient
     */
    final class MyWebChromeClient extends WebChromeClient {
        /**
         * Page alert() calls go to the log instead of a dialog; confirming the result lets the
         * script continue, and returning true tells the WebView no dialog is needed.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(LOG_TAG, message);
            result.confirm();
            return true;
        }
    }
    
    /**
     * JavaScript bridge for the web view.
     * Provides access to reading and writing key value data with device.
     * 
     * @class LocationJavaScriptInterface
     */
    final class LocationJavaScriptInterface {

        /**
         * Starts a send intent with the given subject, text and optional recipient.
         */
        @JavascriptInterface
    	public void sendMail(final String title, final String text, final String to) {
        	// Any failure, such as no app able to handle ACTION_SEND, is logged and not reported
        	// to the page.
        	try {
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");

    			// A null recipient leaves EXTRA_EMAIL unset, so the user enters one in the chosen
    			// app.
    			if (to != null) {
    				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
    			}

    			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    			startActivity(intent);
                
            } catch (Exception e) {
                Log.d(LOG_TAG, "Send Mail Error: " + e);
            }
    	}
    	
    	/**
    	 * Streams every stored pair to the page function named by id, one call per pair as
    	 * id('key','value'), then calls id() with no arguments to mark the end. The preferences
    	 * map is read on the bridge thread and the calls are made on the GUI thread.
    	 */
    	@JavascriptInterface
    	public void loadAll(final String id) {
            Log.d(LOG_TAG, "Load All");

            final Map<String,?> storage = getPreferences(Context.MODE_PRIVATE).getAll();
            
            mHandler.post(new Runnable() {
                public void run() {
                    for (String key : storage.keySet()) {
                        String value = (String)storage.get(key);
                        // Backslashes are doubled before quotes are escaped, so the backslash
                        // added for a quote is not doubled again; for example a\b'c becomes
                        // a\\b\'c and reads back in JavaScript as a\b'c. The cast holds for values
                        // written by storeValue, which stores only strings.
                        value = value.replace("\\", "\\\\");
                        value = value.replaceAll("'", "\\\\'");
                        
                        Log.d(LOG_TAG, value);

                        String command = "javascript:" + id + "('" + key + "','" + value + "')";
                        Log.d(LOG_TAG, command);
                        mWebView.loadUrl(command);
                    }
                
                    mWebView.loadUrl("javascript:" + id + "()");
                }
            });
                        
        }
    	
    	
        @JavascriptInterface
    	public void storeValue(String key, String value) {
    		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString(key, value);
    		// commit returns only after the change is written, so a loadAll that follows includes
    		// the new value.
    		editor.commit();
    		
    		Log.d(LOG_TAG, "Stored: " + key + ": " + value);
    	}
    	
    	
        /**
         * Removing a key that is not stored leaves the preferences unchanged.
         */
        @JavascriptInterface
    	public void removeValue(String key) {
    		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.remove(key);
    		editor.commit();
    		
    		Log.d(LOG_TAG, "Removed: " + key);
    	}


        /**
         * Called when we want to cancel capture of the back key. 
         * @param cancel true/false.
         */
        @JavascriptInterface
        public void cancelBackKey(boolean cancel) {
            // Read by onKeyDown on the GUI thread; setting it false lets back close the activity
            // again.
            backKeyCanceled = cancel;
        }
    	
        
    	/** 
    	 * Initiate location update by system provider.
    	 */
    	@JavascriptInterface
    	public void updateLocation() {
    		// Lets the page trigger a location request without a permission prompt; when GPS is on
    		// but permission is missing, the page gets setLocation('error', 'denied').
    		Main.this.updateLocation();
    	}
    	
    	/** 
    	 * Check location permission, then initiate location update by system provider.
    	 */
    	@JavascriptInterface
    	public void updateLocationWithCheck() {
    		// Same as updateLocation, but asks the user for fine location first when it is not
    		// granted.
    		Main.this.checkLocationPermission();
    	}
    	
        /** 
         * Call from Java Script to enable pressure sensor
         */
        @JavascriptInterface
        public void getPressureSensor() {
            // Locks the activity, the same monitor startListening holds, so this check of
            // pressureAvailable cannot interleave with its update. With 0, startListening has not
            // run yet and will send the notice itself since appStarted is now true.
            synchronized (Main.this) {
                appStarted = true;
                Log.d(LOG_TAG, "Get Pressure Sensor: " + appStarted + " " + pressureAvailable);
                if (pressureAvailable > 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // pressureAvailable is read again when the runnable runs on the GUI
                            // thread, not when it was posted.
                            if (pressureAvailable == 2) {
                                mWebView.loadUrl("javascript:startBarometer()");
                            } else {
                                mWebView.loadUrl("javascript:noBarometer()");                         
                            }
                        }
                    });
                }
            }
        }
            
    	
    	/**
    	 * Set pause updates.
    	 */
    	@JavascriptInterface
    	public void setPause(boolean pause) {
    	    Main.this.setPauseUpdates(pause);
    	}
    	
    	@JavascriptInterface
    	public void interstitial() {
    	    // Posted so the interstitial is shown on the GUI thread rather than the bridge thread
    	    // that called this method.
    	    mHandler.post(new Runnable() {
    	        public void run() {
                    Main.this.showInterstitial();
    	        }
    	    });
    	}

    	/**
    	 * Plays a sound file of the app's assets, looping if asked. A sound still playing is
    	 * stopped first.
    	 */
    	@JavascriptInterface
    	public void playSound(String sound, boolean loop) {
    	    // Stops and releases any current player first, so mPlayer holds at most one player.
    	    stopSound();
    	    MediaPlayer player = new MediaPlayer();
    	    try {
    	        // sound is a path inside the app's assets; openFd throws for a missing or
    	        // compressed asset, which lands in the catch.
    	        AssetFileDescriptor afd = getAssets().openFd(sound);
    	        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    	        afd.close();
    	        player.setLooping(loop);
    	        // prepare is synchronous, so start follows once the file is ready.
    	        player.prepare();
    	        player.start();
    	        // Assigned only after start succeeds; on failure mPlayer stays null from stopSound
    	        // and the new player is released below.
    	        mPlayer = player;
    	    } catch (Exception e) {
    	        player.release();
    	        Log.d(LOG_TAG, "Play Sound Error: " + e);
    	    }
    	}
    	
    	@JavascriptInterface
    	public void stopSound() {
    	    // Does nothing when no sound is playing; afterwards mPlayer is null either way.
    	    if (mPlayer != null) {
    	        mPlayer.stop();
    	        mPlayer.release();
    	        mPlayer = null;
    	    }
    	}
    	
    }       
    
    /**
     * Accelerometer listener for web view.
     */
    private final SensorEventListener accListener = new SensorEventListener() {
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}
    	
		// values[0], values[1] and values[2] are acceleration along x, y and z in meters per
		// second squared.
		public void onSensorChanged(final SensorEvent event) {
		    if (pauseUpdates) return;
		    // Android reuses the event for later readings, so its values are copied before posting.
		    final float[] values = event.values.clone();

            mHandler.post(new Runnable() {
	    		public void run() {
	                mWebView.loadUrl("javascript:setAcceleration(" + values[0] + "," + values[1] + "," + values[2] + ", true)");                    
	    		}		
	    	});
    	}
    };


    /**
     * Pressure listener for web view.
     */
    private final SensorEventListener pressureListener = new SensorEventListener() {
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        // values[0] is the pressure in hectopascals; it is dropped until the page has called
        // getPressureSensor, even though the listener is registered from onResume.
        public final void onSensorChanged(SensorEvent event) {
            if (pauseUpdates) return;
            final float pressure = event.values[0];
                        
	        if (appStarted) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:setBarometerValue(" + pressure + ")");
                    }       
                });
            }
                    
        }
    }; 

        
    
    
	/**
	 * Listen for heading changes
	 */
    private final SensorEventListener orientationListener = new SensorEventListener() { 
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}

		public void onSensorChanged(final SensorEvent event) {
		    if (pauseUpdates) return;
		    // values[0] of the orientation sensor is the azimuth in degrees from 0 to 360; the
		    // first setHeading argument is passed as null.
		    final float heading = event.values[0];
			mHandler.post(new Runnable() {
	    		public void run() {
                    mWebView.loadUrl("javascript:setHeading(null, " + heading + ")");
	    		}		
	    	});         
		}
	};

}
