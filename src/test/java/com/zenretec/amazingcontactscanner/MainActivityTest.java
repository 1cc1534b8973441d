/*
 * Launches MainActivity under Robolectric before every test, finds its WebView and the bridge
 * object registered on it, and drives each feature from the native side: the WebViewClient for
 * asset serving and navigation, the WebChromeClient for file choosing, and bridge calls for
 * contacts, export, share, links and back handling. Bridge calls answer asynchronously by
 * evaluating a script on the WebView, so answer() idles the main looper, polls the last evaluated
 * script for the request id, and parses the JSON passed to the page. Activities started for a
 * result are captured by the shadow activity, so a test first inspects the started intent and then
 * feeds back a result with receiveResult. The static helpers are shared with OcrTest and Start.
 */
package com.zenretec.amazingcontactscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Each task of the app, driven through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Prefix that every URI handed out by the app's FileProvider must start with; the camera and
   * share tests check the folder that follows it.
   */
  static final String PROVIDER = "content://com.zenretec.amazingcontactscanner.files/";

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;
  MainActivity.Bridge bridge;

  @Before public void launch() {
    // setup() takes the activity through create, start and resume, so the WebView exists and the
    // start page load has been issued before the lookups below.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = webView(activity);
    // The cast gives direct access to the object the page's script calls, so tests invoke its
    // methods on the test thread as the page would.
    bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("AmazingNative");
  }

  /**
   * Assumes the content frame's first child is a FrameLayout holding the WebView as its own first
   * child; any other layout makes this throw rather than return null.
   */
  static WebView webView(Activity activity) {
    FrameLayout content = activity.findViewById(android.R.id.content);
    return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
  }

  /** Idles the main looper until the page is handed the answer to requestId. */
  static JSONObject answer(WebView webView, String requestId) throws Exception {
    // Polls for up to 60 seconds, sleeping 20 ms between tries; each idle runs work posted to the
    // main thread, such as a result handed back from a worker thread.
    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      // Only the most recent evaluated script is inspected, so an answer followed by another
      // evaluation before this check is not seen.
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // The closing quote in the pattern keeps request o1 from matching o10.
      if (script != null && script.contains("\"requestId\":\"" + requestId + "\"")) {
        // 15 is the length of onNativeResult( and the script ends with );} so the text between
        // them is the JSON object passed to the page.
        return new JSONObject(script.substring(script.indexOf("onNativeResult(") + 15, script.lastIndexOf(");}")));
      }
    }
    throw new AssertionError("no answer to request " + requestId);
  }

  /**
   * Builds a main-frame, non-redirect request with no headers; only the URL, method and gesture
   * vary between calls.
   */
  static WebResourceRequest request(String url, String method, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Mode 0 is FileChooserParams.MODE_OPEN, a single file; createIntent returns null, so every
   * intent checked in the tests is built by the activity itself.
   */
  static WebChromeClient.FileChooserParams chooser(boolean capture, int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void startPageIsServedFromAssetsAndEverythingElseRefused() throws Exception {
    assertEquals("https://appassets.androidplatform.net/scanner/index.html", shadowOf(webView).getLastLoadedUrl());
    android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
    // The folder URL without a file name is answered with the index page.
    WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/scanner/", "GET", false));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"app.js\">"));
    WebResourceResponse script = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/scanner/app.js", "GET", false));
    assertEquals(200, script.getStatusCode());
    assertEquals("text/javascript", script.getMimeType());
    // Another host, an extra port, plain http, another folder, a dot-dot path and a missing file
    // each get a 403 response rather than null, since null would let the WebView fetch the URL
    // itself.
    for (String refused : new String[] {"https://example.com/scanner/index.html", "https://appassets.androidplatform.net:8443/scanner/index.html",
        "http://appassets.androidplatform.net/scanner/index.html", "https://appassets.androidplatform.net/other/index.html",
        "https://appassets.androidplatform.net/scanner/../scanner/index.html", "https://appassets.androidplatform.net/scanner/missing.js"}) {
      assertEquals(refused, 403, client.shouldInterceptRequest(webView, request(refused, "GET", false)).getStatusCode());
    }
    // Only GET is served; a POST to the same page is refused.
    assertEquals(403, client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/scanner/index.html", "POST", false)).getStatusCode());

    // false leaves in-app pages to load in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net/scanner/index.html", "GET", true)));
    // An outside URL is always blocked in the WebView; without a user gesture nothing is launched,
    // and with one it is handed to another app as the intent data.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/", "GET", false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/", "GET", true)));
    assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test public void photoIsTakenWithTheCameraOrChosenInThePicker() {
    // Registers the FileProvider so the activity can create and resolve its content URIs under
    // Robolectric.
    Robolectric.setupContentProvider(FileProvider.class);
    AtomicReference<Uri[]> answer = new AtomicReference<>();
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    ShadowActivity shadow = shadowOf(activity);

    // Returning true takes on the duty of answering the callback. Capture with an image type
    // starts the camera with EXTRA_OUTPUT pointing into the provider's camera folder and grants
    // read and write, so the camera app can write the photo there.
    assertTrue(chrome.onShowFileChooser(webView, answer::set, chooser(true, 0, "image/*")));
    ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertTrue(output.toString(), output.toString().startsWith(PROVIDER + "camera/card-"));
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        camera.intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    // RESULT_OK with no data still answers with the output URI, because the camera writes to
    // EXTRA_OUTPUT rather than returning a URI.
    shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answer.get());

    chrome.onShowFileChooser(webView, answer::set, chooser(true, 0, "image/*"));
    // A cancelled capture is answered with null, not with an empty array.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answer.get());

    chrome.onShowFileChooser(webView, answer::set, chooser(false, 0, "image/png"));
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(first));
    assertArrayEquals(new Uri[] {first}, answer.get());

    chrome.onShowFileChooser(webView, answer::set, chooser(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".vcf"));
    picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals("*/*", picker.getType());
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    assertTrue(java.util.Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("text/vcard"));
    Intent picked = new Intent();
    picked.setClipData(ClipData.newRawUri("", first));
    picked.getClipData().addItem(new ClipData.Item(second));
    shadow.receiveResult(picker, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {first, second}, answer.get());

    // The reused clip now holds two content URIs and one file URI; the file URI makes the whole
    // answer null instead of being dropped on its own.
    chrome.onShowFileChooser(webView, answer::set, chooser(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"));
    picked.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/card.png")));
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    assertNull(answer.get());
  }

  @Test public void contactOpensInContactsWithItsRows() throws Exception {
    // A phone may carry its number under value or number. Work maps to TYPE_WORK, the unknown
    // Pager to TYPE_CUSTOM with its label lowercased, and home to the email TYPE_HOME.
    bridge.saveContact("{\"name\":\"Jane Doe\",\"phones\":[{\"value\":\"+1 555 0100\",\"label\":\"Work\"},"
        + "{\"number\":\"555 0199\",\"label\":\"Pager\"}],\"emails\":[{\"value\":\"jane@example.com\",\"label\":\"home\"}],"
        + "\"company\":\"Acme\",\"title\":\"Engineer\",\"website\":\"https://example.com\",\"address\":\"1 Main St\",\"notes\":\"Met at expo\"}", "c1");
    JSONObject answer = answer(webView, "c1");
    assertTrue(answer.getBoolean("ok"));
    assertTrue(answer.getBoolean("opened"));
    assertEquals("contact", answer.getString("type"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, intent.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_URI, intent.getData());
    assertEquals("Jane Doe", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
    // The name travels in its own extra, so the 7 rows are 2 phones, 1 email, then organization
    // (company and title together), website, postal address and note, in that order.
    ArrayList<ContentValues> rows = intent.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, ContentValues.class);
    assertEquals(7, rows.size());
    assertEquals("+1 555 0100", rows.get(0).getAsString(CommonDataKinds.Phone.NUMBER));
    assertEquals(CommonDataKinds.Phone.TYPE_WORK, (int) rows.get(0).getAsInteger(CommonDataKinds.Phone.TYPE));
    assertEquals(CommonDataKinds.Phone.TYPE_CUSTOM, (int) rows.get(1).getAsInteger(CommonDataKinds.Phone.TYPE));
    assertEquals("pager", rows.get(1).getAsString(CommonDataKinds.Phone.LABEL));
    assertEquals(CommonDataKinds.Email.TYPE_HOME, (int) rows.get(2).getAsInteger(CommonDataKinds.Email.TYPE));
    assertEquals("Acme", rows.get(3).getAsString(CommonDataKinds.Organization.COMPANY));
    assertEquals("Engineer", rows.get(3).getAsString(CommonDataKinds.Organization.TITLE));
    assertEquals("https://example.com", rows.get(4).getAsString(CommonDataKinds.Website.URL));
    assertEquals("1 Main St", rows.get(5).getAsString(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
    assertEquals("Met at expo", rows.get(6).getAsString(CommonDataKinds.Note.NOTE));
  }

  @Test public void contactErrorsAreAnswered() throws Exception {
    // Truncated JSON is answered with a message instead of throwing into the caller.
    bridge.saveContact("{\"name\":", "bad");
    assertEquals("The contact could not be opened. Check its details and try again.", answer(webView, "bad").getString("message"));
    // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
    // intent, so a valid contact gets the no-app answer.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.saveContact("{\"name\":\"Jane Doe\",\"phone\":\"555 0100\"}", "none");
    assertEquals("No Contacts app is available. Export a vCard instead.", answer(webView, "none").getString("message"));
  }

  @Test public void exportWritesTheChosenDocument() throws Exception {
    // The accented letter checks that the text is written as UTF-8 bytes.
    String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doé\r\nEND:VCARD\r\n";
    bridge.exportFile("Jane Doe.vcf", "text/vcard", vcard, "e1");
    ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    assertEquals("Jane Doe.vcf", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AJane%20Doe.vcf");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Maps the document URI to an in-memory stream, so the bytes the activity writes after
    // RESULT_OK land in written.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    // The content is held until the save dialog returns; only then is it written and the answer
    // sent.
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(document));
    JSONObject answer = answer(webView, "e1");
    assertTrue(answer.getBoolean("saved"));
    assertArrayEquals(vcard.getBytes(StandardCharsets.UTF_8), written.toByteArray());
  }

  @Test public void exportErrorsAreAnswered() throws Exception {
    bridge.exportFile("a.vcf", "text/vcard", "x", "e1");
    // A second export while a dialog is open is answered at once and starts no dialog of its own,
    // so the next started activity is still the first one.
    bridge.exportFile("b.vcf", "text/vcard", "x", "e2");
    assertEquals("Finish the open save dialog first.", answer(webView, "e2").getString("message"));
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Cancelling answers the waiting request and frees the slot, so the next export opens a dialog
    // again.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
    assertEquals("Save cancelled.", answer(webView, "e1").getString("message"));
    bridge.exportFile("c.vcf", "text/vcard", "x", "e3");
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
    // An HTML type is refused with ok false, and no dialog is started.
    bridge.exportFile("d.html", "text/html", "x", "e4");
    assertFalse(answer(webView, "e4").getBoolean("ok"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void shareSendsTheFileThroughTheAppsProvider() throws Exception {
    Robolectric.setupContentProvider(FileProvider.class);
    // The content is written to a file in a subfolder of the provider's shared folder under the
    // given name; the space shows up URL-encoded, and reading the URI back through the content
    // resolver returns the same text.
    bridge.shareFile("Jane Doe.vcf", "text/vcard", "BEGIN:VCARD\r\nEND:VCARD\r\n", "s1");
    assertTrue(answer(webView, "s1").getBoolean("opened"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The send intent is wrapped in a chooser and carries FLAG_GRANT_READ_URI_PERMISSION, so the
    // receiving app can open the stream.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertTrue(uri.toString(), uri.toString().startsWith(PROVIDER + "shared/") && uri.toString().endsWith("/Jane%20Doe.vcf"));
    assertEquals("BEGIN:VCARD\r\nEND:VCARD\r\n",
        new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test public void linksOpenOutsideByScheme() {
    // The scheme picks the action: a web link opens with ACTION_VIEW, tel with ACTION_DIAL, and a
    // javascript URL starts nothing.
    bridge.openLink("https://example.com/card");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/card", view.getDataString());
    bridge.openLink("tel:+15550100");
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    bridge.openLink("javascript:alert(1)");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void backAsksThePageFirst() {
    // Back first evaluates a script that calls the page's handler. Its callback gets the JSON
    // result: true means the page handled back and the activity stays, false lets it finish.
    activity.onBackPressed();
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__handleBack"));
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test public void closingAnswersAWaitingChooser() {
    // Starting from an empty array means the null seen afterwards proves the callback was called.
    AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
    ValueCallback<Uri[]> callback = answer::set;
    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, chooser(false, 0, "image/*"));
    // Destroying the activity answers the waiting chooser with null and destroys the WebView.
    controller.pause().stop().destroy();
    assertNull(answer.get());
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }
}
