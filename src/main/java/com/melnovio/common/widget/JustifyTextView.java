/*
 * TextView that draws its own text line by line from the framework layout. Each line except the
 * last is spread across the measured width by adding equal space after every character. Lines
 * ending in a newline, and the last line, are drawn unchanged at x 0. onDraw sets viewWidth and
 * baseline before handing each line to drawJustifiedLine, which reads both.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifyTextView extends AppCompatTextView {

  private int viewWidth;
  private int baseline;

  public static final String SPACE = " ";

  public JustifyTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

  }

  private void drawJustifiedLine(Canvas canvas, int startLineOffset, String line, float lineWidth) {
    float xOffset = 0;

    // A leading pair of ASCII spaces on a line longer than 3 characters, or of full-width spaces
    // on a line longer than 2, is drawn first at natural width and not stretched.
    boolean hasIndent = hasIndent(startLineOffset, line);
    //判断行首是否有缩进
    if (hasIndent) {
      String indent = line.substring(0, 2);
      canvas.drawText(indent, xOffset, baseline, getPaint());
      xOffset += Layout.getDesiredWidth(indent, getPaint());
      line = line.substring(2);
    }
    int gaps = line.length() - 1;
    int startIndex = 0;
    if (line.length() > 2 && line.charAt(0) == '　' && line.charAt(1) == '　') {
      String chinese = line.substring(0, 2);
      float chineseLength = Layout.getDesiredWidth(chinese, getPaint());
      canvas.drawText(chinese, xOffset, baseline, getPaint());
      xOffset += chineseLength;
      startIndex = 2;
    }
    // Spare width is split across gaps, counted as characters minus one after any ASCII indent is
    // removed; viewWidth 300, lineWidth 280 and 11 characters give 20 / 10 = 2 pixels after each
    // character.
    float average = (viewWidth - lineWidth) / gaps;
    for (int i = startIndex; i < line.length(); i++) {
      String letter = String.valueOf(line.charAt(i));
      float letterWidth = Layout.getDesiredWidth(letter, getPaint());
      canvas.drawText(letter, xOffset, baseline, getPaint());
      xOffset += letterWidth + average;
    }
  }

  private boolean hasIndent(int startLineOffset, String line) {
    boolean hasIndent = false;
    if (line.length() > 3) {
      char firstChar = line.charAt(0);
      char secondChar = line.charAt(1);
      if (firstChar == ' ' && secondChar == ' ') {
        hasIndent = true;
      }
    }
    return hasIndent;
  }

  /**
   * False for null or empty lines, and for a line ending in a newline, which closes a paragraph;
   * such lines keep natural spacing.
   */
  private boolean shouldJustify(String line) {
    if (line == null || line.length() == 0) {
      return false;
    } else if (line.charAt(line.length() - 1) == '\n') {
      return false;
    }

    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    TextPaint paint = getPaint();
    paint.setColor(getCurrentTextColor());
    paint.drawableState = getDrawableState();
    viewWidth = getMeasuredWidth();
    String text = getText().toString();

    // The first baseline sits getTextSize() pixels from the top, and each later one moves down by
    // textHeight.
    baseline = 0;
    baseline += getTextSize();

    Layout textLayout = getLayout();
    if (textLayout == null) {
      return;
    }
    Paint.FontMetrics fm = paint.getFontMetrics();
    // Line height is the font's ascent-to-descent span rounded up, then scaled by the layout's
    // spacing multiplier plus its extra spacing and truncated; 40.3 rounds up to 41, and 41 × 1.2
    // + 0 = 49.2 becomes 49.
    int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
    textHeight = (int) (textHeight * textLayout.getSpacingMultiplier() + textLayout.getSpacingAdd());

    for (int i = 0; i < textLayout.getLineCount(); i++) {

      int lineStart = textLayout.getLineStart(i);
      int lineEnd = textLayout.getLineEnd(i);

      float lineWidth =
          Layout.getDesiredWidth(text, lineStart, lineEnd, getPaint());

      String line = text.substring(lineStart, lineEnd);

      if (i < textLayout.getLineCount() - 1) {
        if (shouldJustify(line)) {
          drawJustifiedLine(canvas, lineStart, line, lineWidth);
        } else {
          canvas.drawText(line, 0, baseline, paint);
        }
      } else {
        //最后一行无需两端对齐
        canvas.drawText(line, 0, baseline, paint);
      }

      baseline = baseline + textHeight;
    }
  }
}
