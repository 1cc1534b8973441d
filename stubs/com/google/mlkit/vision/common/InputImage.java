// Stand-in for ML Kit's InputImage, which cannot run on this JVM: it carries the bitmap that
// TextRecognizer hands to Debian's Tesseract.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** Only rotation 0, the one the app passes, is read as given. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    // Any rotation is accepted here, unlike ML Kit, which rejects values other than 0, 90, 180 and
    // 270.
    return new InputImage(bitmap);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
