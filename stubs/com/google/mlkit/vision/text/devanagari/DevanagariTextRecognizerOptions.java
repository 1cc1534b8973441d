// Stand-in for ML Kit's Devanagari text-recognition options: TextRecognition.getClient reads
// Devanagari and Latin with Tesseract's "hin" and "eng" models for it.
package com.google.mlkit.vision.text.devanagari;

public final class DevanagariTextRecognizerOptions {
  private DevanagariTextRecognizerOptions() {
  }

  /**
   * This Builder has only build(), unlike ML Kit's, which also offers setExecutor.
   */
  public static final class Builder {
    public DevanagariTextRecognizerOptions build() {
      return new DevanagariTextRecognizerOptions();
    }
  }
}
