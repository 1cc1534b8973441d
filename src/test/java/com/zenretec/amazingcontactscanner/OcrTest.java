/*
 * Draws card-like images in memory, passes them as PNG data URLs with a script name to the
 * bridge's ocr method, and reads the JSON answer with MainActivityTest.answer. Each test launches
 * its own activity. The tests check the joined text and blocks, the Devanagari path, and the
 * answers given for input that is no image, for an oversized image and for a second request while
 * one is still running.
 */
package com.zenretec.amazingcontactscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A card drawn here is read through the activity's bridge by the Tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
  WebView webView;
  MainActivity.Bridge bridge;

  @Before public void launch() {
    webView = MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
    bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("AmazingNative");
  }

  /** A white card with each line in dark text, as a PNG data URL. */
  static String card(String font, String... lines) throws Exception {
    // Each line adds 90 px of height: three lines give a 900 by 390 image, with baselines at 110,
    // 200 and 290.
    BufferedImage image = new BufferedImage(900, 120 + 90 * lines.length, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setColor(java.awt.Color.WHITE);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(new java.awt.Color(20, 20, 30));
    for (int i = 0; i < lines.length; i++) {
      // Lines containing a Devanagari code point are drawn in the given font and all others in
      // DejaVu Sans, so Latin-only cards may pass null.
      graphics.setFont(new Font(lines[i].matches(".*[\\u0900-\\u097F].*") ? font : "DejaVu Sans", Font.PLAIN, 44));
      graphics.drawString(lines[i], 60, 110 + 90 * i);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
  }

  @Test public void latinCardIsReadInOrder() throws Exception {
    bridge.ocr(card(null, "Jane Doe", "jane@example.com", "Phone 555 0100"), "o1", "latin");
    JSONObject answer = MainActivityTest.answer(webView, "o1");
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    // Lines come back joined with newlines in drawing order, and each drawn line here forms its
    // own block.
    assertEquals("Jane Doe\njane@example.com\nPhone 555 0100", answer.getString("text"));
    JSONArray blocks = answer.getJSONArray("blocks");
    assertEquals(3, blocks.length());
    assertEquals("jane@example.com", blocks.getJSONObject(1).getJSONArray("lines").getString(0));
  }

  @Test public void devanagariCardKeepsEachLineOnce() throws Exception {
    bridge.ocr(card("Lohit Devanagari", "Jane Doe", "राम शर्मा", "jane@example.com"), "o2", "devanagari");
    JSONObject answer = MainActivityTest.answer(webView, "o2");
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    assertEquals("Jane Doe\nराम शर्मा\njane@example.com", answer.getString("text"));
  }

  @Test public void unreadableImagesAndABusyReaderAreAnswered() throws Exception {
    String unreadable = "This image could not be read. Choose a clear JPEG, PNG, or WebP photo under 24 MB.";
    bridge.ocr("data:text/plain;base64,SGVsbG8=", "t1", "latin");
    assertEquals(unreadable, MainActivityTest.answer(webView, "t1").getString("message"));
    ByteArrayOutputStream huge = new ByteArrayOutputStream();
    // The 11,000 by 11,000 one-bit image is at most about 15 MB even uncompressed, so it is under
    // the size named in the message, yet it is still answered as unreadable.
    ImageIO.write(new BufferedImage(11_000, 11_000, BufferedImage.TYPE_BYTE_BINARY), "png", huge);
    bridge.ocr("data:image/png;base64," + Base64.getEncoder().encodeToString(huge.toByteArray()), "t2", "latin");
    assertEquals(unreadable, MainActivityTest.answer(webView, "t2").getString("message"));

    String card = card(null, "Jane Doe");
    bridge.ocr(card, "t3", "latin");
    // The second request arrives while the first is still being read, so it is refused at once and
    // its answer comes before the first one's.
    bridge.ocr(card, "t4", "latin");
    assertEquals("Another image is still being read. Please wait.", MainActivityTest.answer(webView, "t4").getString("message"));
    assertTrue(MainActivityTest.answer(webView, "t3").getBoolean("ok"));
    // Once the first answer is in, the reader is free again.
    bridge.ocr(card, "t5", "latin");
    assertEquals("Jane Doe", MainActivityTest.answer(webView, "t5").getString("text"));
  }
}
