/*
 * Hosts a single-page scanner UI from the app's assets in a WebView and exposes a JavaScript
 * bridge for native work: text recognition on card photos, opening the system contact editor,
 * saving through a document dialog, and sharing files. Page requests are answered only from the
 * asset folder on one fixed https host, every other request gets a 403, and navigations away are
 * handed to external apps. Bridge calls return at once and answer later through result or failure,
 * which post a JSON object tagged with the caller's request id and a type to
 * window.onNativeResult. Background work runs on one single-thread executor while WebView and
 * activity calls go to the UI thread; ocrBusy and pendingExport allow one OCR and one save dialog
 * at a time. Picker, camera and save-dialog results come back through onActivityResult, and
 * onDestroy sets destroyed so late answers are dropped.
 */
package com.zenretec.amazingcontactscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String HOST = "appassets.androidplatform.net";
  private static final String START_URL = "https://" + HOST + "/scanner/index.html";
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
   * file picker, camera and save dialog apart.
   */
  private static final int PICK_FILE = 100;
  private static final int CAPTURE_PHOTO = 101;
  private static final int EXPORT_FILE = 102;

  /**
   * One worker thread, so image decoding, share-file writing and export writing run one after
   * another, off the UI thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Claimed in ocr before any work starts and cleared on every exit path (bad image, destroyed
   * activity, recognizer error, task completion), so at most one image is processed at a time.
   */
  private final AtomicBoolean ocrBusy = new AtomicBoolean(false);
  private WebView webView;
  /**
   * Callback given by the WebView's file chooser; it is answered through finishFile, which then
   * clears it.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Content URI of the temp file the camera writes into; returned to the page in onActivityResult
   * when the capture succeeds.
   */
  private Uri cameraUri;
  /**
   * Encoded bytes waiting for the save dialog; while non-null a second export is refused, and
   * onActivityResult clears it together with pendingExportRequest.
   */
  private byte[] pendingExport;
  private String pendingExportRequest;
  /**
   * Set in onDestroy and checked before the WebView or the recognizers are touched again.
   */
  private volatile boolean destroyed;
  /**
   * Created lazily in recognize and closed in onDestroy.
   */
  private TextRecognizer latin;
  private TextRecognizer devanagari;

  private final class LocalAssetsClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
      Uri uri = req.getUrl();
      // Only the scanner's own index, under either path, may load in the WebView; returning false
      // lets that navigation proceed.
      if (local(uri) && ("/scanner/index.html".equals(uri.getPath()) || "/scanner/".equals(uri.getPath()))) return false;
      // Every other navigation is cancelled by returning true; a user-tapped main-frame link goes
      // to openExternal, which filters schemes again, and script-started or sub-frame navigations
      // are simply dropped.
      if (req.isForMainFrame() && req.hasGesture()) openExternal(uri.toString());
      return true;
    }
    @Nullable @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
      Uri uri = req.getUrl();
      // Every request the page makes passes here, so anything not served from assets gets the
      // empty 403 instead of reaching the network.
      if (!local(uri) || !"GET".equals(req.getMethod())) return denied();
      String path = uri.getPath();
      if ("/scanner/".equals(path)) path = "/scanner/index.html";
      // The path must stay under /scanner/, and any "..", backslash or NUL character is refused so
      // it cannot resolve to another asset location.
      if (path == null || !path.startsWith("/scanner/") || path.contains("..") || path.contains("\\") || path.indexOf('\0') >= 0) return denied();
      try {
        // Asset names have no leading slash, so "/scanner/app.js" opens "scanner/app.js"; the
        // stream is handed to the response.
        InputStream stream = getAssets().open(path.substring(1));
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        // The policy limits scripts, connections and workers to this same origin and disallows
        // frames, plugins, base URLs and form posts.
        headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'self'; worker-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
        return new WebResourceResponse(mime(path), "UTF-8", 200, "OK", headers, stream);
      } catch (Exception error) {
        // A missing asset or read error is reported as a 403 as well.
        return denied();
      }
    }
  }

  /**
   * Exposed to the page as window.AmazingNative in onCreate. Its methods are called on a WebView
   * background thread, so each one hands work to the UI thread or the io executor and answers
   * later with the same requestId.
   */
  public final class Bridge {
    /**
     * Let the page detect the bridge and its version.
     */
    @JavascriptInterface public String version() { return "1.0.0"; }
    @JavascriptInterface public boolean available() { return true; }
    @JavascriptInterface public void openLink(String url) { runOnUiThread(() -> openExternal(url)); }

    @JavascriptInterface public void ocr(String dataUrl, String requestId, String script) {
      // compareAndSet claims the flag atomically, so two quick calls cannot both start; the second
      // is answered with an error straight away.
      if (!ocrBusy.compareAndSet(false, true)) {
        failure(requestId, "ocr", "Another image is still being read. Please wait.");
        return;
      }
      io.execute(() -> {
        try {
          // Accepts only JPEG, PNG or WebP data URLs up to 33,554,432 characters; that much base64
          // decodes to at most 25,165,824 bytes, the 24 MB named in the error message.
          if (dataUrl == null || dataUrl.length() > 33_554_432 || !dataUrl.matches("(?s)^data:image/(jpeg|jpg|png|webp);base64,.*")) {
            throw new IllegalArgumentException();
          }
          // Everything after the first comma is the payload; the regex has already made sure the
          // prefix ends in ";base64,".
          byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          // First pass reads only the header for width and height, allocating no pixels.
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          // Refuses images that cannot be measured or exceed 120,000,000 pixels; the product is
          // computed in long so large sides cannot overflow int.
          if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 120_000_000L) {
            throw new IllegalArgumentException();
          }
          // The sample size doubles until the longer side is at most 4096 px: a 10000×6000 image
          // gives 10000, 5000, then 2500 at size 4, so it is decoded at 2500×1500.
          int size = 1;
          while (Math.max(bounds.outWidth, bounds.outHeight) / size > 4096) size *= 2;
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = size;
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          if (bitmap == null) throw new IllegalArgumentException();
          // ocrBusy stays set here; recognize releases it once it is done with the bitmap.
          runOnUiThread(() -> recognize(bitmap, requestId, script));
        } catch (Exception | OutOfMemoryError error) {
          // recognize will never run on this path, so the flag is released here; OutOfMemoryError
          // is caught too so an oversized decode still gets an answer.
          ocrBusy.set(false);
          failure(requestId, "ocr", "This image could not be read. Choose a clear JPEG, PNG, or WebP photo under 24 MB.");
        }
      });
    }

    @JavascriptInterface public void saveContact(String json, String requestId) {
      runOnUiThread(() -> {
        try {
          // The payload is capped at 131,072 characters before parsing; null, oversized or
          // malformed JSON ends in the generic failure.
          if (json == null || json.length() > 131_072) throw new IllegalArgumentException();
          startActivity(contactIntent(new JSONObject(json)));
          JSONObject output = new JSONObject();
          output.put("opened", true);
          // Success only means the contacts editor opened; whether the user saves is not reported.
          result(requestId, "contact", true, output);
        } catch (android.content.ActivityNotFoundException error) {
          failure(requestId, "contact", "No Contacts app is available. Export a vCard instead.");
        } catch (Exception error) {
          failure(requestId, "contact", "The contact could not be opened. Check its details and try again.");
        }
      });
    }

    @JavascriptInterface public void exportFile(String name, String type, String content, String requestId) {
      runOnUiThread(() -> {
        // One save dialog at a time, since its bytes sit in the single pendingExport slot until
        // onActivityResult.
        if (pendingExport != null) {
          failure(requestId, "export", "Finish the open save dialog first.");
          return;
        }
        try {
          // exportBytes throws before any field is set for a bad type or size; if the dialog then
          // fails to start, the catch clears both fields again.
          pendingExport = exportBytes(content, type);
          pendingExportRequest = requestId;
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType(type);
          intent.putExtra(Intent.EXTRA_TITLE, safeFilename(name));
          startActivityForResult(intent, EXPORT_FILE);
        } catch (Exception | OutOfMemoryError error) {
          pendingExport = null;
          pendingExportRequest = null;
          failure(requestId, "export", "Unable to prepare this export. It must be under 50 MB and fit in available memory.");
        }
      });
    }

    @JavascriptInterface public void shareFile(String name, String type, String content, String requestId) {
      // Encoding and file writing run on the io thread; only the share sheet is started on the UI
      // thread.
      io.execute(() -> {
        try {
          byte[] bytes = exportBytes(content, type);
          // Each share gets a new folder named by the current millisecond; mkdirs returns false
          // when the folder exists or cannot be made, and that aborts the share.
          File directory = new File(getCacheDir(), "shared/" + System.currentTimeMillis());
          if (!directory.mkdirs()) throw new IllegalStateException();
          File file = new File(directory, safeFilename(name));
          try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
          Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.zenretec.amazingcontactscanner.files", file);
          runOnUiThread(() -> {
            try {
              Intent send = new Intent(Intent.ACTION_SEND);
              send.setType(type);
              send.putExtra(Intent.EXTRA_STREAM, uri);
              // ClipData plus the read-grant flag pass read access to the URI on to the app picked
              // from the chooser.
              send.setClipData(ClipData.newRawUri("Contact export", uri));
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(send, "Share contact file"));
              JSONObject output = new JSONObject();
              output.put("opened", true);
              // As with contacts, ok means the chooser opened, not that the file was sent.
              result(requestId, "share", true, output);
            } catch (Exception error) {
              failure(requestId, "share", "No app could share this file.");
            }
          });
        } catch (Exception | OutOfMemoryError error) {
          failure(requestId, "share", "Unable to prepare this file for sharing. It must be under 50 MB and fit in available memory.");
        }
      });
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(244, 247, 250));
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(244, 247, 250));
    webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    // From Android 11 the window draws edge to edge and the root is padded by system bar, cutout
    // and keyboard insets so the page stays clear of them; older versions let the root fit system
    // windows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    } else {
      root.setFitsSystemWindows(true);
    }

    WebSettings s = webView.getSettings();
    // Scripts and DOM storage are on; file and content URL access, mixed content, pop-up windows
    // and caching are off, and remote debugging is disabled.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setSafeBrowsingEnabled(true);
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setWebViewClient(new LocalAssetsClient());
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView ignored, ValueCallback<Uri[]> callback,
                                                 FileChooserParams params) {
        // An earlier chooser still waiting is answered with null (cancelled) before its callback
        // is replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        try {
          // Capture mode starts the camera with a new temp JPEG under cache/camera as its output,
          // granting the camera app read and write access to that URI.
          if (params.isCaptureEnabled()) {
            File directory = new File(getCacheDir(), "camera");
            if (!directory.isDirectory() && !directory.mkdirs()) {
              throw new IllegalStateException("Unable to create photo file");
            }
            File photo = File.createTempFile("card-", ".jpg", directory);
            cameraUri = FileProvider.getUriForFile(
                MainActivity.this, "com.zenretec.amazingcontactscanner.files", photo);
            Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
            camera.setClipData(ClipData.newRawUri("Card photo", cameraUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, CAPTURE_PHOTO);
          } else {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            // Only the first accept type counts: an image type opens an image-only picker,
            // anything else, including no type, a picker limited to images, JSON, text, CSV and
            // vCard files.
            String accepted = params.getAcceptTypes().length > 0
                ? params.getAcceptTypes()[0] : "";
            if (accepted.startsWith("image/")) {
              picker.setType("image/*");
            } else {
              picker.setType("*/*");
              picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                  "image/*", "application/json", "text/plain",
                  "text/csv", "text/vcard", "text/x-vcard"});
            }
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            startActivityForResult(picker, PICK_FILE);
          }
        } catch (Exception error) {
          finishFile(null);
          Toast.makeText(MainActivity.this, params.isCaptureEnabled()
              ? "Unable to open the camera. Choose photos instead."
              : "Unable to open the file picker.", Toast.LENGTH_LONG).show();
        }
        // Returning true tells the WebView this handler has taken over the callback.
        return true;
      }
    });
    // Registered before loadUrl so the object is present on the first page load.
    webView.addJavascriptInterface(new Bridge(), "AmazingNative");
    webView.loadUrl(START_URL);
  }

  private static boolean local(Uri uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
  }

  private static String mime(String path) {
    // Extension matching ignores case; unknown extensions fall back to application/octet-stream.
    String p = path.toLowerCase(Locale.ROOT);
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".webmanifest")) return "application/manifest+json";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if (p.endsWith(".webp")) return "image/webp";
    if (p.endsWith(".woff2")) return "font/woff2";
    if (p.endsWith(".wasm")) return "application/wasm";
    return "application/octet-stream";
  }

  private static WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Adds requestId, type and ok to the given object and passes it to window.onNativeResult if the
   * page defines it; callable from any thread, as the script is posted to the UI thread.
   */
  private void result(String id, String type, boolean ok, JSONObject output) {
    try {
      output.put("requestId", id);
      output.put("type", type);
      output.put("ok", ok);
      // The JSON is pasted into script source, so U+2028 and U+2029, which JSONObject leaves raw,
      // are escaped to keep them from acting as line terminators there.
      String json = output.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
      runOnUiThread(() -> {
        if (!destroyed) webView.evaluateJavascript(
            "if(typeof window.onNativeResult==='function'){window.onNativeResult(" + json + ");}", null);
      });
    } catch (Exception ignored) { }
  }

  private void failure(String id, String type, String message) {
    JSONObject output = new JSONObject();
    try { output.put("message", message); } catch (Exception ignored) { }
    result(id, type, false, output);
  }

  /**
   * Runs on the UI thread and owns the bitmap: each path recycles it and clears ocrBusy.
   */
  private void recognize(Bitmap bitmap, String id, String script) {
    if (destroyed) {
      bitmap.recycle();
      ocrBusy.set(false);
      return;
    }
    try {
      // The Latin client is used in both modes; the Devanagari client is created only when that
      // script is first asked for.
      if (latin == null) latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
      InputImage image = InputImage.fromBitmap(bitmap, 0);
      com.google.android.gms.tasks.Task<java.util.List<Text>> task;
      if ("devanagari".equals(script)) {
        if (devanagari == null) {
          devanagari = TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build());
        }
        // whenAllSuccess keeps task order, so results.get(0) is Latin and get(1) Devanagari, and
        // it fails if either task fails.
        task = Tasks.whenAllSuccess(latin.process(image), devanagari.process(image));
      } else {
        task = Tasks.whenAllSuccess(latin.process(image));
      }
      task
          .addOnSuccessListener(results -> {
            try {
              java.util.List<Text.Line> collected = new ArrayList<>();
              // Merge order sets priority: Devanagari lines containing a U+0900–U+097F character
              // first, then Latin lines that neither repeat nor overlap them, then any remaining
              // Devanagari lines.
              if (results.size() == 2) {
                for (Text.TextBlock block : results.get(1).getTextBlocks()) {
                  for (Text.Line line : block.getLines()) {
                    if (line.getText().matches("(?s).*[\\u0900-\\u097F].*")) {
                      collected.add(line);
                    }
                  }
                }
              }
              for (Text.TextBlock block : results.get(0).getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                  if (!overlaps(collected, line)) collected.add(line);
                }
              }
              if (results.size() == 2) {
                for (Text.TextBlock block : results.get(1).getTextBlocks()) {
                  for (Text.Line line : block.getLines()) {
                    if (!overlaps(collected, line)) collected.add(line);
                  }
                }
              }
              // Reading order is top edge, then left edge; a line without a box compares equal to
              // every other line.
              collected.sort((a, b) -> {
                android.graphics.Rect first = a.getBoundingBox();
                android.graphics.Rect second = b.getBoundingBox();
                if (first == null || second == null) return 0;
                int rows = Integer.compare(first.top, second.top);
                return rows != 0 ? rows : Integer.compare(first.left, second.left);
              });
              JSONObject output = new JSONObject();
              StringBuilder text = new StringBuilder();
              JSONArray lines = new JSONArray();
              for (Text.Line line : collected) {
                if (text.length() > 0) text.append('\n');
                text.append(line.getText());
                // Each line becomes its own block with a one-item lines array, so blocks and the
                // newline-joined text list the same lines in the same order.
                JSONObject row = new JSONObject();
                row.put("text", line.getText());
                row.put("lines", new JSONArray().put(line.getText()));
                lines.put(row);
              }
              output.put("text", text.toString());
              output.put("blocks", lines);
              result(id, "ocr", true, output);
            } catch (Exception ignored) {
              failure(id, "ocr", "Text could not be processed. Please try again.");
            }
          })
          .addOnFailureListener(ignored -> failure(id, "ocr", "Text recognition failed. Try a brighter, sharper photo."))
          .addOnCompleteListener(completed -> {
            bitmap.recycle();
            ocrBusy.set(false);
          });
    } catch (Exception ignored) {
      bitmap.recycle();
      ocrBusy.set(false);
      failure(id, "ocr", "Text recognition is unavailable. Please restart the app.");
    }
  }

  // Same text, or boxes sharing more than 45% of the smaller box's area.
  private static boolean overlaps(java.util.List<Text.Line> accepted, Text.Line candidate) {
    android.graphics.Rect candidateBox = candidate.getBoundingBox();
    for (Text.Line existing : accepted) {
      // Text is compared before boxes, so lines without a box can still match. Example: two 100×20
      // boxes offset 10 px vertically share 100×10 = 1000 px, above 45% of 2000 = 900, so the
      // candidate is dropped.
      if (existing.getText().trim().equalsIgnoreCase(candidate.getText().trim())) return true;
      android.graphics.Rect existingBox = existing.getBoundingBox();
      if (existingBox == null || candidateBox == null) continue;
      // Rect.intersect modifies the rect it is called on, so a copy of the existing box is used.
      android.graphics.Rect intersection = new android.graphics.Rect(existingBox);
      long minArea = Math.min((long) existingBox.width() * existingBox.height(),
          (long) candidateBox.width() * candidateBox.height());
      // Areas are long so large boxes cannot overflow; a zero-area box never counts as
      // overlapping.
      if (minArea > 0 && intersection.intersect(candidateBox)) {
        long area = (long) intersection.width() * intersection.height();
        if (area > minArea * 0.45) return true;
      }
    }
    return false;
  }

  /**
   * Builds an ACTION_INSERT intent for the contacts editor; each field is trimmed and cut to its
   * cap by value(), and phones, emails, organization, website, address and note go in Insert.DATA
   * as ContentValues rows.
   */
  private Intent contactIntent(JSONObject input) throws Exception {
    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.NAME, value(input, "name", 512));
    intent.putExtra("full_mode", true);
    ArrayList<ContentValues> rows = new ArrayList<>();
    JSONArray phones = input.optJSONArray("phones");
    // Without a "phones" array the single "phone" field is used, labelled mobile; an empty value
    // adds no row.
    if (phones == null) phones = new JSONArray().put(new JSONObject().put("value", value(input, "phone", 128)).put("label", "mobile"));
    // At most 50 entries; each may be an object or a plain string, and the number comes from
    // "value", else "number".
    for (int i = 0; i < Math.min(phones.length(), 50); i++) {
      JSONObject phone = phones.optJSONObject(i);
      if (phone == null) phone = new JSONObject().put("value", phones.optString(i));
      String number = value(phone, "value", 128);
      if (number.isEmpty()) number = value(phone, "number", 128);
      if (!number.isEmpty()) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Known labels map to fixed types; any other, for example "Assistant", becomes "assistant"
        // stored as TYPE_CUSTOM with that label.
        String label = value(phone, "label", 64).toLowerCase(Locale.ROOT);
        int type = phoneType(label);
        row.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
          row.put(ContactsContract.CommonDataKinds.Phone.LABEL, label);
        }
        rows.add(row);
      }
    }
    JSONArray emails = input.optJSONArray("emails");
    // Same fallback for emails from the single "email" field, labelled work; the address comes
    // from "value", else "address".
    if (emails == null) emails = new JSONArray().put(new JSONObject().put("value", value(input, "email", 512)).put("label", "work"));
    for (int i = 0; i < Math.min(emails.length(), 50); i++) {
      JSONObject item = emails.optJSONObject(i);
      if (item == null) item = new JSONObject().put("value", emails.optString(i));
      String address = value(item, "value", 512);
      if (address.isEmpty()) address = value(item, "address", 512);
      if (!address.isEmpty()) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
        String type = value(item, "label", 64).toLowerCase(Locale.ROOT);
        // Only "home" gives a home email; every other label, empty included, is stored as work.
        row.put(ContactsContract.CommonDataKinds.Email.TYPE,
            type.equals("home") ? ContactsContract.CommonDataKinds.Email.TYPE_HOME : ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        rows.add(row);
      }
    }
    String company = value(input, "company", 512), title = value(input, "title", 512);
    // One organization row carries company and title and is added if either is set.
    if (!company.isEmpty() || !title.isEmpty()) {
      ContentValues row = new ContentValues();
      row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
      row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
      row.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
      row.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
      rows.add(row);
    }
    addRow(rows, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Website.URL, value(input, "website", 2048));
    addRow(rows, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, value(input, "address", 2048));
    addRow(rows, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Note.NOTE, value(input, "notes", 8192));
    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, rows);
    return intent;
  }

  /**
   * Expects an already lowercased label; empty or "other" gives TYPE_OTHER, anything unknown
   * TYPE_CUSTOM.
   */
  private static int phoneType(String label) {
    switch (label) {
      case "mobile": case "cell": return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
      case "work": case "office": return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
      case "home": return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
      case "fax": return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
      case "main": return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
      case "other": case "": return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
      default: return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }
  }

  private static void addRow(ArrayList<ContentValues> rows, String type, String field, String value) {
    if (value.isEmpty()) return;
    ContentValues row = new ContentValues();
    row.put(ContactsContract.Data.MIMETYPE, type);
    row.put(field, value);
    rows.add(row);
  }

  private static String value(JSONObject object, String key, int max) {
    // A missing key gives an empty string; the trimmed value is cut to its first max characters.
    String value = object.optString(key, "").trim();
    return value.length() <= max ? value : value.substring(0, max);
  }

  private static byte[] exportBytes(String value, String type) {
    // The character check runs first so an oversized string is refused without encoding it, and
    // only the six listed text types pass.
    if (value == null || value.length() > 50_000_000
        || (!"text/vcard".equals(type)
            && !"text/x-vcard".equals(type)
            && !"application/json".equals(type)
            && !"text/csv".equals(type)
            && !"text/plain".equals(type)
            && !"text/calendar".equals(type))) {
      throw new IllegalArgumentException();
    }
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // UTF-8 can use three bytes per character, so bytes are checked again: 20,000,000 three-byte
    // characters pass the first check but become 60,000,000 bytes and are refused.
    if (bytes.length > 50_000_000) throw new IllegalArgumentException();
    return bytes;
  }

  private static String safeFilename(String value) {
    // Any character outside letters, digits, dot, underscore, space and hyphen becomes "_",
    // leading dots are stripped and only the last 100 characters kept so the extension survives.
    // Example: "../x.vcf" becomes ".._x.vcf", then "_x.vcf".
    String name = value == null ? "contacts.vcf" : value.replaceAll("[^a-zA-Z0-9._ -]", "_");
    while (name.startsWith(".")) name = name.substring(1);
    if (name.isEmpty()) name = "contacts.vcf";
    return name.length() <= 100 ? name : name.substring(name.length() - 100);
  }

  private void openExternal(String value) {
    if (value == null || value.length() > 4096) return;
    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    // Only http, https, mailto, tel and sms URIs up to 4096 characters are passed on; anything
    // else is silently ignored.
    if (!"https".equals(scheme) && !"http".equals(scheme) && !"mailto".equals(scheme)
        && !"tel".equals(scheme) && !"sms".equals(scheme)) return;
    try {
      // tel opens the dialer with the number filled in rather than placing a call; a missing
      // handler is ignored.
      startActivity(new Intent("tel".equals(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri));
    } catch (android.content.ActivityNotFoundException ignored) { }
  }

  private void finishFile(Uri[] uris) {
    // A null array tells the page the choice was cancelled; clearing the callback and camera URI
    // keeps either from being reused.
    if (fileCallback != null) {
      fileCallback.onReceiveValue(uris);
      fileCallback = null;
    }
    cameraUri = null;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == CAPTURE_PHOTO) {
      Uri[] uris = null;
      // The camera only reports success through the result code; the photo is already in the file
      // chosen earlier, so cameraUri is returned instead of data.
      if (result == RESULT_OK && cameraUri != null) {
        uris = new Uri[] { cameraUri };
      }
      finishFile(uris);
      return;
    }
    if (request == PICK_FILE) {
      if (result != RESULT_OK || data == null) {
        finishFile(null);
        return;
      }
      ClipData clip = data.getClipData();
      if (clip != null) {
        // Multiple picks arrive as ClipData, capped at 20; one non-content URI cancels the whole
        // pick.
        int count = Math.min(clip.getItemCount(), 20);
        Uri[] uris = new Uri[count];
        for (int index = 0; index < count; index++) {
          uris[index] = clip.getItemAt(index).getUri();
          if (!"content".equals(uris[index].getScheme())) {
            finishFile(null);
            return;
          }
        }
        finishFile(uris);
      } else {
        Uri single = data.getData();
        finishFile(single != null && "content".equals(single.getScheme())
            ? new Uri[] { single } : null);
      }
      return;
    }
    if (request == EXPORT_FILE) {
      byte[] bytes = pendingExport;
      String id = pendingExportRequest;
      // The slot is cleared before any check, so a cancelled or failed save frees it for the next
      // export.
      pendingExport = null;
      pendingExportRequest = null;
      if (result != RESULT_OK || data == null || data.getData() == null || bytes == null) {
        failure(id, "export", "Save cancelled.");
        return;
      }
      Uri target = data.getData();
      io.execute(() -> {
        try {
          // "wt" truncates the target so an existing document is fully replaced; the write runs on
          // the io thread.
          try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
            if (output == null) throw new IllegalStateException();
            output.write(bytes);
            output.flush();
          }
          JSONObject saved = new JSONObject();
          saved.put("saved", true);
          result(id, "export", true, saved);
        } catch (Exception error) {
          failure(id, "export", "The file could not be saved. Check available storage and try again.");
        }
      });
    }
  }

  @Override public void onBackPressed() {
    // The page gets first say: if window.__handleBack returns true it handled back, otherwise or
    // when it is missing the normal back runs; the answer arrives as a JSON string, hence the
    // compare with "true".
    webView.evaluateJavascript(
        "typeof window.__handleBack==='function' ? !!window.__handleBack() : false",
        value -> { if (!"true".equals(value)) super.onBackPressed(); });
  }

  @Override protected void onDestroy() {
    // Set first so posted results and a pending recognize skip the WebView; then an open chooser
    // is cancelled, the recognizers closed and the executor shut down before the WebView is
    // destroyed.
    destroyed = true;
    if (fileCallback != null) finishFile(null);
    if (latin != null) latin.close();
    if (devanagari != null) devanagari.close();
    io.shutdown();
    webView.removeJavascriptInterface("AmazingNative");
    webView.destroy();
    super.onDestroy();
  }
}
