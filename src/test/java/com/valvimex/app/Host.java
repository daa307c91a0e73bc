package com.valvimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Android's part and the page's around the plugin: starts MainActivity on a device without the
 * framework credential service, and calls SocialAuth as native-bridge.js does. Run alone
 * (-Dtest=Host -Dprovider=...), it is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    final ActivityController<MainActivity> activity;
    private final WebView webView;
    private int callbackId;

    public Host() {
        ShadowServiceManager.setServiceAvailability("credential", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = activity.get().getBridge().getWebView();
    }

    @Test
    public void start() throws Exception {
        System.out.println(signIn("{\"provider\":\"" + System.getProperty("provider") + "\"}").reply(Duration.ofSeconds(1)));
    }

    /** Puts keys in place of load()'s placeholders, and initializes Kakao as load() does. */
    Host configure(String googleServerClientId, String kakaoAppKey) throws Exception {
        SocialAuthConfiguration configuration = new SocialAuthConfiguration(googleServerClientId, kakaoAppKey);
        Field field = SocialAuthPlugin.class.getDeclaredField("configuration");
        field.setAccessible(true);
        field.set(activity.get().getBridge().getPlugin("SocialAuth").getInstance(), configuration);
        KakaoSdkInitialization.initializeIfConfigured(activity.get(), configuration);
        return this;
    }

    /** Calls signIn and waits until Capacitor's plugin thread has run it. */
    Host signIn(String options) throws InterruptedException {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
            + ++callbackId + "\",\"pluginId\":\"SocialAuth\",\"methodName\":\"signIn\",\"options\":" + options + "}");
        CountDownLatch drained = new CountDownLatch(1);
        activity.get().getBridge().execute(drained::countDown);
        drained.await();
        return this;
    }

    /** Lets the main thread run for the given time, then reads the last reply the page got. */
    String reply(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
