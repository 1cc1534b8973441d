// Stand-in for ML Kit's Latin text-recognition options: TextRecognition.getClient reads Latin
// with Tesseract's "eng" model for it.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
  /**
   * Only the default exists; ML Kit also offers a Builder.
   */
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() {
  }
}
