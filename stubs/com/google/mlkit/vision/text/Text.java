// Stand-in for ML Kit's Text result: the blocks and lines of Tesseract's TSV output, each line
// with its words joined by spaces and the box Tesseract gave the line.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Only blocks, their lines' text and their line boxes are kept; ML Kit's Text also offers getText,
 * block text and boxes, and line elements, which this stub lacks.
 */
public final class Text {
  private final List<TextBlock> blocks = new ArrayList<>();

  private Text() {
  }

  /** TSV columns: level page block par line word left top width height conf text. */
  static Text fromTsv(String tsv) {
    Text text = new Text();
    TextBlock block = null;
    Line line = null;
    for (String row : tsv.split("\n")) {
      String[] cells = row.split("\t", -1);
      if (cells.length < 12 || !cells[0].matches("\\d+")) continue;
      int level = Integer.parseInt(cells[0]);
      if (level == 2) {
        block = new TextBlock();
        text.blocks.add(block);
      } else if (level == 4 && block != null) {
        int left = Integer.parseInt(cells[6]), top = Integer.parseInt(cells[7]);
        line = new Line(new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9])));
        block.lines.add(line);
      } else if (level == 5 && line != null && !cells[11].trim().isEmpty()) {
        if (line.text.length() > 0) line.text.append(' ');
        line.text.append(cells[11].trim());
      }
    }
    for (TextBlock each : text.blocks) each.lines.removeIf(empty -> empty.text.length() == 0);
    text.blocks.removeIf(empty -> empty.lines.isEmpty());
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return blocks;
  }

  public static final class TextBlock {
    private final List<Line> lines = new ArrayList<>();

    public List<Line> getLines() {
      return lines;
    }
  }

  public static final class Line {
    private final StringBuilder text = new StringBuilder();
    private final Rect box;

    Line(Rect box) {
      this.box = box;
    }

    public String getText() {
      return text.toString();
    }

    public Rect getBoundingBox() {
      return box;
    }
  }
}
