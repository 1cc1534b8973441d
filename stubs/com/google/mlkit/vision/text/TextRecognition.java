// Stand-in for ML Kit's TextRecognition: its recognizers hand the recognition to Debian's
// Tesseract (tesseract-ocr with the eng and hin models).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
  private TextRecognition() {
  }

  public static TextRecognizer getClient(TextRecognizerOptions options) {
    // The options argument is ignored, unlike ML Kit, which honours settings such as an executor.
    return new TextRecognizer("eng");
  }

  public static TextRecognizer getClient(DevanagariTextRecognizerOptions options) {
    return new TextRecognizer("hin+eng");
  }
}
