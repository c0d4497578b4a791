package com.belmevex.android.sensorsFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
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

/** Each job of Main, started from the manifest as Android starts it; results read off the javascript: URLs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private ActivityController<Main> controller;
    private Main activity;
    private WebView webView;
    private Main.LocationJavaScriptInterface page;
    private final List<String> loaded = new ArrayList<>();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Creates Main and records every URL it loads from then on. */
    private void create() {
        controller = Robolectric.buildActivity(Main.class).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = (Main.LocationJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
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
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        idle();
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(double lat, double lon, Double alt, int satellites) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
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

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private static void send(Sensor sensor, float... values) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build(), sensor);
    }

    // Job 1
    @Test
    public void launchShowsPhonePageWithBridgeAndOneBanner() throws Exception {
        // With GPS off nothing but the page is loaded, so the page is the last URL.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof Main.LocationJavaScriptInterface);
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        assertEquals(2, layout.getChildCount());
        assertEquals(webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
        for (String asset : new String[] {"index.html", "iPad.html", "app.js"}) {
            try (InputStream in = activity.getAssets().open(asset)) {
                assertTrue(in.read() > 0);
            }
        }

        boolean[] confirmed = new boolean[1];
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///", "hello", result));
        assertTrue(confirmed[0]);
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void launchShowsTabletPageOnLargeScreen() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller = Robolectric.buildActivity(Main.class).setup();
        WebView view = controller.get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/iPad.html", shadowOf(view).getLastLoadedUrl());
    }

    // Job 11
    @Test
    public void soundPlaysLoopingAssetUntilStopped() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        Field field = Main.class.getDeclaredField("mPlayer");
        field.setAccessible(true);

        page.playSound("beep.wav", true);
        MediaPlayer player = (MediaPlayer) field.get(activity);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        page.stopSound();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(field.get(activity));

        page.playSound("missing.wav", false);
        assertNull(field.get(activity));
    }
}
