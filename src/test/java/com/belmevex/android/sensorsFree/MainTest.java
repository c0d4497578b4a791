/*
 * Drives the Main activity through Robolectric and checks what it tells its WebView page. Each
 * test builds Main, then feeds it simulated locations, sensor readings, permission answers, key
 * presses or lifecycle steps. It reads the javascript: URLs the activity loads as the results.
 * create() takes the bridge object registered under "android" and installs a client that appends
 * every started URL to loaded, so assertions see only URLs loaded after creation. start() brings
 * Main up to resumed and visible, and most checks idle the main looper first so queued loads have
 * run before they are read.
 */
package com.belmevex.android.sensorsFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** What Main does, started from the manifest as Android starts it; results read off the javascript: URLs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private ActivityController<Main> controller;
    private Main activity;
    private WebView webView;
    /**
     * The object Main registered with the WebView under the name "android"; tests call its methods
     * as the page's JavaScript would.
     */
    private Main.LocationJavaScriptInterface page;
    /**
     * URLs passed to onPageStarted since create() replaced the client, oldest first; tests clear
     * it to look at the output of a single step.
     */
    private final List<String> loaded = new ArrayList<>();

    /**
     * Tests configure sensors, permissions and GPS state here before building Main, so they are in
     * place when its resume registers listeners.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Creates Main and records every URL it loads from then on. */
    private void create() {
        // Only onCreate runs here, so a test that stops after create() sees Main before its first
        // resume.
        controller = Robolectric.buildActivity(Main.class).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = (Main.LocationJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
        // Runs the page-finished callbacks on Main's own client before the next step replaces it,
        // so the asset page URL itself never enters loaded.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loaded.add(url);
            }
        });
    }

    private void start() {
        create();
        // Resume is where Main starts listening and takes the wake lock, as
        // resumeListensAndHoldsWakeLockPauseReleasesBoth checks.
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    /**
     * Runs every task already queued on the main looper, so posted work has taken effect before an
     * assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so queued loads are counted, then gives the newest recorded URL, or null if
     * nothing was loaded since the last clear.
     */
    private String last() {
        idle();
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }

    /**
     * With both permissions granted and GPS on, Main asks for no permission, as
     * locationSendsLastFixAndEachNewFix checks.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Accuracy 5 and speed 1.5 are fixed and the satellite count goes into extras under
     * "satellites"; these come out as the fourth to sixth setLocation arguments, so fix(52.5,
     * 13.4, 34.0, 7) gives setLocation(52.5,13.4,34.0,5.0,1.5,7).
     */
    private static Location fix(double lat, double lon, Double alt, int satellites) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A null alt leaves the altitude unset, which Main reports as null in the third argument.
        if (alt != null) {
            location.setAltitude(alt);
        }
        location.setAccuracy(5f);
        location.setSpeed(1.5f);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        return location;
    }

    /**
     * Call this before start(), so Main finds the sensor when it registers its listeners.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one reading to every listener registered for the sensor; the timestamp is
     * arbitrary.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build(), sensor);
    }

    @Test
    public void launchShowsPhonePageWithBridgeAndOneBanner() throws Exception {
        // With GPS off nothing but the page is loaded, so the page is the last URL.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // setup() runs create through visible in one call.
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof Main.LocationJavaScriptInterface);
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        // Exactly the WebView followed by one AdView, which has been made visible by loading an
        // ad.
        assertEquals(2, layout.getChildCount());
        assertEquals(webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
        // Each bundled asset must open and start with a nonzero byte; open throws if the asset is
        // missing.
        for (String asset : new String[] {"index.html", "iPad.html", "app.js"}) {
            try (InputStream in = activity.getAssets().open(asset)) {
                assertTrue(in.read() > 0);
            }
        }

        boolean[] confirmed = new boolean[1];
        // The handler stores getResult(), so confirmed[0] is true only if Main's chrome client
        // confirmed the alert.
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///", "hello", result));
        assertTrue(confirmed[0]);
    }

    /**
     * A 600dp-wide screen makes Main pick iPad.html instead of index.html.
     */
    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void launchShowsTabletPageOnLargeScreen() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller = Robolectric.buildActivity(Main.class).setup();
        WebView view = controller.get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/iPad.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void locationSendsLastFixAndEachNewFix() {
        grantLocation();
        // A location known before start is sent when the page asks for one; later ones are pushed
        // without being asked.
        shadowOf(locations).simulateLocation(fix(52.5, 13.4, 34.0, 7));
        start();
        page.updateLocationWithCheck();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("javascript:setLocation(52.5,13.4,34.0,5.0,1.5,7)", last());

        // With no altitude, the third argument is null.
        shadowOf(locations).simulateLocation(fix(48.1, 11.6, null, 3));
        assertEquals("javascript:setLocation(48.1,11.6,null,5.0,1.5,3)", last());
    }

    @Test
    public void locationAsksForPermissionAndReportsRefusal() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on but no permission has been granted.
        start();
        // Resume updates without asking: refused at once.
        assertEquals("javascript:setLocation('error', 'denied')", last());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        loaded.clear();
        // Asking from the page requests the fine location permission and loads nothing until the
        // answer arrives.
        page.updateLocationWithCheck();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(last());
        // The denial is passed back by hand, and Main answers it with the same error it gave on
        // resume.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:setLocation('error', 'denied')", last());
    }

    @Test
    public void locationWithoutFixReportsErrorAndWithGpsOffSendsNothing() {
        grantLocation();
        start();
        loaded.clear();
        // With no known location, Main loads a debug message and then the error, in that order.
        page.updateLocation();
        idle();
        assertEquals(Arrays.asList("javascript:debug('update failed')", "javascript:setLocation('error')"), loaded);

        // A fix posted before the page's updateLocation finds no cached fix is still sent as it was.
        loaded.clear();
        activity.onLocationChanged(fix(52.5, 13.4, null, 0));
        page.updateLocation();
        idle();
        assertEquals(Arrays.asList("javascript:setLocation(52.5,13.4,null,5.0,1.5,0)",
                "javascript:debug('update failed')", "javascript:setLocation('error')"), loaded);

        // With GPS off, updateLocation loads nothing at all, not even the error.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        loaded.clear();
        page.updateLocation();
        idle();
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void headingAndAccelerationAreSent() {
        // Both sensors are added before start, so Main registers for them on resume.
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        start();
        send(orientation, 123.5f, 0f, 0f);
        // The heading is the second argument; the first is null.
        assertEquals("javascript:setHeading(null, 123.5)", last());
        // Android hands each reading in the same event object, so each must be read when it comes.
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1f, 2f, 9.5f}).setTimestamp(1L).build();
        loaded.clear();
        shadowOf(sensors).sendSensorEventToListeners(event, accelerometer);
        event.values[0] = 3f;
        shadowOf(sensors).sendSensorEventToListeners(event, accelerometer);
        idle();
        // Each delivery gives its own URL with the values as they were at that moment.
        assertEquals(Arrays.asList("javascript:setAcceleration(1.0,2.0,9.5, true)",
                "javascript:setAcceleration(3.0,2.0,9.5, true)"), loaded);
    }

    @Test
    public void barometerStartsWhenPageAsksAfterResumeAndDropsEarlierReadings() {
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        start();
        loaded.clear();
        // A reading that arrives before the page asked for the barometer loads nothing.
        send(pressure, 1013.25f);
        assertNull(last());
        // After this Main calls startBarometer(), and only readings that follow it are passed on.
        page.getPressureSensor();
        assertEquals("javascript:startBarometer()", last());
        send(pressure, 1013.25f);
        assertEquals("javascript:setBarometerValue(1013.25)", last());
    }

    @Test
    public void barometerAnswersPageThatAskedBeforeFirstResume() {
        addSensor(Sensor.TYPE_PRESSURE);
        create();
        // Asked before the first resume, the page gets no answer yet; the answer comes during
        // resume.
        page.getPressureSensor();
        idle();
        assertTrue(loaded.isEmpty());
        controller.start().postCreate(null).resume();
        assertEquals("javascript:startBarometer()", last());
    }

    @Test
    public void barometerMissingIsReported() {
        // Robolectric accepts a listener for a missing sensor, where Android refuses it.
        shadowOf(sensors).setForceListenersToFail(true);
        start();
        page.getPressureSensor();
        assertEquals("javascript:noBarometer()", last());
    }

    @Test
    public void pauseDropsUpdatesAndResumeResendsLatestFix() {
        grantLocation();
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        start();
        // While paused, accelerometer readings and new locations load nothing; unpausing resends
        // only the latest location, and the dropped acceleration is not sent.
        page.setPause(true);
        loaded.clear();
        send(accelerometer, 1f, 2f, 3f);
        shadowOf(locations).simulateLocation(fix(52.5, 13.4, null, 0));
        assertNull(last());
        page.setPause(false);
        idle();
        assertEquals(Arrays.asList("javascript:setLocation(52.5,13.4,null,5.0,1.5,0)"), loaded);
    }

    @Test
    public void storageKeepsEscapedValuesAcrossRestartsAndRemoves() {
        start();
        // The value holds a quote and a backslash, and loadAll must escape both: a'b\ comes back
        // as 'a\'b\\' in the call.
        page.storeValue("k", "a'b\\");
        // A new activity then reads the value, so storage outlives the activity instance.
        controller.pause().stop().destroy();

        start();
        loaded.clear();
        page.loadAll("cb");
        idle();
        // One cb(key,value) call per stored pair, then cb() with no arguments to mark the end.
        assertEquals(Arrays.asList("javascript:cb('k','a\\'b\\\\')", "javascript:cb()"), loaded);

        page.removeValue("k");
        loaded.clear();
        page.loadAll("cb");
        idle();
        assertEquals(Arrays.asList("javascript:cb()"), loaded);
    }

    @Test
    public void mailStartsSendIntentWithOrWithoutRecipient() {
        start();
        page.sendMail("Subject", "Text", "a@b.c");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("a@b.c", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", intent.getStringExtra(Intent.EXTRA_TEXT));

        // With a null recipient the intent carries no EXTRA_EMAIL at all.
        page.sendMail("Subject", "Text", null);
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backKeyGoesToPageOnlyWhileCanceled() {
        start();
        // While true, Back goes to the page's onBackKey() and the activity stays open; after
        // false, Back finishes it as usual.
        page.cancelBackKey(true);
        pressBack();
        assertEquals("javascript:onBackKey()", last());
        assertFalse(activity.isFinishing());

        page.cancelBackKey(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends the down and up of one Back press, then idles so any page call it posted is loaded.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void soundPlaysLoopingAssetUntilStopped() throws Exception {
        // Every source reports a 1000 ms duration with no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        // mPlayer is private, so the test reads it by reflection to see the player Main holds.
        Field field = Main.class.getDeclaredField("mPlayer");
        field.setAccessible(true);

        page.playSound("beep.wav", true);
        MediaPlayer player = (MediaPlayer) field.get(activity);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        page.stopSound();
        // stopSound releases the player, leaving it in state END, and clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(field.get(activity));

        // An asset that cannot be opened leaves no player behind.
        page.playSound("missing.wav", false);
        assertNull(field.get(activity));
    }

    @Test
    public void resumeListensAndHoldsWakeLockPauseReleasesBoth() {
        grantLocation();
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_ORIENTATION);
        addSensor(Sensor.TYPE_PRESSURE);
        start();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Main takes the wake lock with this tag and holds it from resume to pause.
        assertEquals("SensorsFree: Sensors Free", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        // One listener for each added sensor, and Main itself as the only GPS location listener.
        assertEquals(3, shadowOf(sensors).getListeners().size());
        assertEquals(Arrays.asList(activity), shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        controller.pause();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rotationRebuildsTheOneBanner() {
        start();
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        View banner = layout.getChildAt(1);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The layout taken before the change still shows the result, so Main handles rotation in
        // place rather than being recreated, and swaps in a new banner.
        controller.configurationChange(landscape);
        assertEquals(2, layout.getChildCount());
        assertNotSame(banner, layout.getChildAt(1));
        assertTrue(layout.getChildAt(1) instanceof AdView);
        // The stand-in hides a destroyed banner: the old one at rotation, the last one at destroy.
        assertEquals(View.GONE, banner.getVisibility());
        banner = layout.getChildAt(1);
        controller.pause().stop().destroy();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
