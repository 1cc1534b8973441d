/*
 * Prints the start page's HTTP status and, when a card file is given, the OCR answer as indented
 * JSON under the request id start, reusing MainActivityTest's helpers.
 */
package com.zenretec.amazingcontactscanner;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches MainActivity, fetches its start page through the
 * activity's own WebViewClient, and reads -Dcard=FILE (-Dscript=latin|devanagari) through its
 * bridge as the page does. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    WebView webView = MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
    String url = shadowOf(webView).getLastLoadedUrl();
    System.out.println("GET " + url + " -> "
        + shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, MainActivityTest.request(url, "GET", false)).getStatusCode());
    String card = System.getProperty("card");
    // Without a card property only the page fetch runs, and the test passes.
    if (card == null || card.isEmpty()) return;
    // The image type comes only from the file name, compared case-insensitively: .png and .webp as
    // named, anything else labelled jpeg; the bytes are not inspected.
    String type = card.toLowerCase().endsWith(".png") ? "png" : card.toLowerCase().endsWith(".webp") ? "webp" : "jpeg";
    String dataUrl = "data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(card)));
    ((MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("AmazingNative")).ocr(dataUrl, "start", System.getProperty("script", "latin"));
    // Waits up to 60 seconds for the answer, then fails.
    System.out.println(MainActivityTest.answer(webView, "start").toString(2));
  }
}
