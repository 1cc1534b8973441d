// Stand-in for ML Kit's TextRecognizer: process() runs Debian's Tesseract on the image's pixels
// off the calling thread and completes its Task with the blocks and lines Tesseract read.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer implements Closeable {
  private final String languages;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  TextRecognizer(String languages) {
    this.languages = languages;
  }

  public Task<Text> process(InputImage image) {
    return Tasks.call(worker, () -> {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
      return Text.fromTsv(tesseract(png.toByteArray()));
    });
  }

  private String tesseract(byte[] png) throws IOException, InterruptedException {
    Process process = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", languages, "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream input = process.getOutputStream()) {
      input.write(png);
    }
    String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Any non-zero exit fails the returned Task with this IOException, and the output read so far
    // is dropped.
    if (process.waitFor() != 0) throw new IOException("tesseract exited with " + process.exitValue());
    return tsv;
  }

  @Override public void close() {
    worker.shutdown();
  }
}
