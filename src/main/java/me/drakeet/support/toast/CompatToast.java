/*
 * Toast subclass that hands each overridden Toast call to an inner toast built by Toast.makeText.
 * On API level 25 it uses reflection on View's mContext to replace the toast view's context with a
 * ToastContextWrapper, whose window manager catches BadTokenException while the view is added and
 * reports it instead of throwing. Callers build instances through createToast or makeText and may
 * then register a BadTokenListener for those reports.
 */
package me.drakeet.support.toast;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.lang.reflect.Field;

public final class CompatToast
    extends Toast {

  @NonNull
  private final Toast toast;

  /**
   * super(context) only satisfies Toast's constructor; the inner toast holds the real view and
   * settings.
   */
  private CompatToast(Context context, @NonNull Toast toast) {
    super(context);
    this.toast = toast;
  }

  public static CompatToast createToast(
      Context context,
      CharSequence text,
      int duration
  ) {
    Toast toast = Toast.makeText(context, text, duration);
    // The wrapper is bound to the inner toast, so a bad-token report hands back that toast.
    attachContext(toast.getView(), new ToastContextWrapper(context, toast));
    return new CompatToast(context, toast);
  }

  private static void attachContext(@NonNull View view, @NonNull Context context) {
    // Only API level 25 is patched; elsewhere the view keeps its own context and
    // setBadTokenCallback finds no wrapper. A reflection failure is printed and swallowed, leaving
    // the view unpatched.
    if (Build.VERSION.SDK_INT == 25) {
      try {
        Field field = View.class.getDeclaredField("mContext");
        field.setAccessible(true);
        field.set(view, context);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public static Toast makeText(
      Context context,
      @StringRes int resId,
      int duration
  )
      throws Resources.NotFoundException {
    return createToast(context, context.getResources().getText(resId), duration);
  }

  @NonNull
  public Toast getToast() {
    return toast;
  }

  @NonNull
  public CompatToast setBadTokenCallback(@NonNull BadTokenListener listener) {
    // Registers the listener only if attachContext replaced the view's context; otherwise it is
    // silently dropped, and this instance is returned for chaining either way.
    Context context = getView().getContext();
    if (context instanceof ToastContextWrapper) {
      ((ToastContextWrapper) context).setCallback(listener);
    }
    return this;
  }

  @Override public void setText(int resId) {
    toast.setText(resId);
  }

  @Override public void setView(View view) {
    toast.setView(view);
    // A new view needs its own wrapper; this one is bound to the outer CompatToast, so its reports
    // pass this instance rather than the inner toast.
    attachContext(view, new ToastContextWrapper(view.getContext(), this));
  }

  @Override public void setText(CharSequence s) {
    toast.setText(s);
  }

  @Override public int getDuration() {
    return toast.getDuration();
  }

  @Override public int getGravity() {
    return toast.getGravity();
  }

  @Override public float getHorizontalMargin() {
    return toast.getHorizontalMargin();
  }

  @Override public float getVerticalMargin() {
    return toast.getVerticalMargin();
  }

  @Override public View getView() {
    return toast.getView();
  }

  @Override public int getXOffset() {
    return toast.getXOffset();
  }

  @Override public int getYOffset() {
    return toast.getYOffset();
  }

  @Override public void setDuration(int duration) {
    toast.setDuration(duration);
  }

  @Override public void setGravity(int gravity, int xOffset, int yOffset) {
    toast.setGravity(gravity, xOffset, yOffset);
  }

  @Override public void setMargin(float horizontalMargin, float verticalMargin) {
    toast.setMargin(horizontalMargin, verticalMargin);
  }

  @Override public void show() {
    toast.show();
  }
}
