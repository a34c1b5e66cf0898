package com.privorix.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of the app, with Robolectric as Android's host: `mvn -q test -Dtest=AppStart`. It
 * does the host's part (the device's WebView package, the launcher's intent) and prints the URL
 * that the web view loaded, the registered plugin and the start of the page served at that URL.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Starts MainActivity as the launcher does, on a device whose WebView package is set. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privorix.twa");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The page that Capacitor's local server gives the web view for url. */
    static String served(MainActivity activity, String url) throws IOException {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response =
                activity.getBridge().getLocalServer().shouldInterceptRequest(request);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(page);
        }
        return page.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws IOException {
        MainActivity activity = launch();
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);
        System.out.println("Registered plugin: "
                + activity.getBridge().getPlugin("AnimeReminderScheduler").getId());
        // A web view asks for the root path of a URL that has none.
        String page = served(activity, url + "/");
        // The bridge script is long: its start and the page after it are shown.
        System.out.println("Served page:\n" + page.substring(0, 300) + "\n[...]\n"
                + page.substring(page.lastIndexOf("</script>")));
    }
}
