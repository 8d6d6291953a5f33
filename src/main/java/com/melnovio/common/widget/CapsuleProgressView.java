/*
 * Draws a white 2-pixel capsule outline: a half circle at each end, joined by a full bottom edge
 * and a top edge with a gap in its middle third. onMeasure sizes each dimension through
 * measureSize and sets the arc bounds with resetParams. onDraw recomputes those bounds if the size
 * has changed since. setValue animates the stored value toward a target and invalidates the view
 * on every frame.
 */
package com.melnovio.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

public class CapsuleProgressView extends View {

  public static final int STATE_IDLE = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_DONE = 2;

  /**
   * Size cap in pixels when the parent gives no size or only an upper bound; an AT_MOST spec of
   * 1080 yields 400, and one of 300 yields 300.
   */
  private static final int MAX_SIZE = 400;
  private int[] colors = new int[]{Color.parseColor("#ffE0FFFF"), Color.parseColor("#ff40E0D0"), Color.RED};
  private int contentWidth;
  private int contentHeight;
  private RectF leftArcRect;
  private RectF rightArcRect;
  private Paint paint = new Paint();
  private float value = 0;
  private int offset = 0;

  public CapsuleProgressView(Context context) {
    super(context);
  }

  public CapsuleProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CapsuleProgressView(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  //onMeasure

  private int measureSize(int spec) {
    int resultSize = MAX_SIZE;
    int specMode = MeasureSpec.getMode(spec);
    int specSize = MeasureSpec.getSize(spec);

    if (specMode == MeasureSpec.EXACTLY) {//精确值模式，当控件的layout_width或者layou_height指定为具体数值时生效，或者为match_parent
      resultSize = specSize;
    } else if (specMode == MeasureSpec.AT_MOST) {//最大值模式，当控件的layout_width或者layout_height指定为warp_content时生效，控件的大小一般随着控件的子空间或内容进行变化，此时控件的尺寸只要不超过父控件允许的最大尺寸即可
      resultSize = Math.min(MAX_SIZE, specSize);
    } else {//无限制，通常情况下系统内部会使用
      resultSize = MAX_SIZE;
    }

    return resultSize;
  }

  private void initPaint() {
    paint.reset();
    paint.setAntiAlias(true);
  }

  /**
   * Insets the area by 2 pixels so the 2-pixel stroke stays inside the view, and puts a square of
   * side contentHeight at each end to hold the arcs; a 400 by 100 view gives contentWidth 398,
   * contentHeight 98, a left square from (1,1) to (98,98) and a right one from (301,1) to
   * (398,98).
   */
  private void resetParams() {
    this.contentWidth = getWidth() - 2;
    this.contentHeight = getHeight() - 2;
    new StringBuilder().append("resetParams ").append(this.contentWidth);
    leftArcRect = new RectF(1, 1, contentHeight, contentHeight);
    rightArcRect = new RectF(contentWidth - contentHeight + 1, 1,
        contentWidth, contentHeight);
  }

  @Override protected void onDraw(Canvas canvas) {
    // getWidth() is still 0 during the first measure and stale during a remeasure, so the bounds
    // are recomputed here whenever the size has changed.
    if (contentWidth != getWidth() - 2 || contentHeight != getHeight() - 2) {
      resetParams();
    }
    initPaint();
    paint.setStrokeWidth(2);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    paint.setAntiAlias(true);

    // Canvas angles run clockwise from 3 o'clock, so starting at 90 and sweeping 180 traces the
    // left half from bottom to top, and the right arc from -90 runs from top round to bottom.
    canvas.drawArc(leftArcRect, 90, 180, false, paint);
    // The top edge stops at one third and restarts at two thirds, using integer division; with
    // contentWidth 398 the gap runs from 132 to 265.
    canvas.drawLine(contentHeight / 2, 1, contentWidth / 3, 1, paint);
    canvas.drawLine(contentWidth * 2 / 3, 1, contentWidth - contentHeight / 2, 1, paint);
    canvas.drawLine(contentHeight / 2, contentHeight, contentWidth - contentHeight / 2,
        contentHeight, paint);
    canvas.drawArc(rightArcRect, -90, 180, false, paint);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(measureSize(widthMeasureSpec),
        measureSize(heightMeasureSpec));
    resetParams();
  }

  /**
   * Each call starts a new 300 ms animator from the current value, so a call made mid-animation
   * continues from the value reached so far.
   */
  public void setValue(float value) {
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.value, value);
    valueAnimator.setDuration(300);
    valueAnimator.setInterpolator(new Interpolator() {
      @Override public float getInterpolation(float input) {
        // Cubic ease-out: input 0.5 gives 1 - 0.125 = 0.875, so most of the change happens early.
        return 1.0f - (1.0f - input) * (1.0f - input) * (1.0f - input);
      }
    });
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        CapsuleProgressView.this.value = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    valueAnimator.start();
  }
}
