/*
 * Context wrapper given to a toast's view so the window manager it reaches is guarded.
 * getApplicationContext returns a context whose WINDOW_SERVICE is a WindowManagerWrapper, while
 * other services pass through unchanged. That wrapper forwards calls to the real window manager,
 * except that addView swallows failures and sends a BadTokenException to the registered listener
 * with the bound toast.
 */
package me.drakeet.support.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class ToastContextWrapper
    extends ContextWrapper {

  /**
   * Null until setCallback runs; before that, bad-token failures are dropped without notice.
   */
  @Nullable
  private BadTokenListener callback;

  @NonNull
  private Toast toast;

  ToastContextWrapper(@NonNull Context base, @NonNull Toast toast) {
    super(base);
    this.toast = toast;
  }

  public void setCallback(@NonNull BadTokenListener callback) {
    this.callback = callback;
  }

  @Override public Context getApplicationContext() {
    // A fresh wrapper is built on each call around the base context's application context.
    return new WindowServiceContext(getBaseContext().getApplicationContext());
  }

  private final class WindowServiceContext
      extends ContextWrapper {

    private WindowServiceContext(@NonNull Context base) {
      super(base);
    }

    @Override public Object getSystemService(@NonNull String name) {
      if (Context.WINDOW_SERVICE.equals(name)) {
        return new WindowManagerWrapper(
            (WindowManager) getBaseContext().getSystemService(name)
        );
      }
      return super.getSystemService(name);
    }
  }

  private final class WindowManagerWrapper
      implements WindowManager {

    private static final String TAG = "WindowManagerWrapper";

    @NonNull
    private final WindowManager windowManager;

    private WindowManagerWrapper(@NonNull WindowManager windowManager) {
      this.windowManager = windowManager;
    }

    /**
     * Only adding the window is guarded: a BadTokenException goes to the listener if one is set,
     * and any other Throwable is dropped, so the toast silently fails to appear.
     */
    @Override public void addView(View view, ViewGroup.LayoutParams params) {
      try {
        windowManager.addView(view, params);
      } catch (BadTokenException e) {
        e.getMessage();
        if (callback != null) {
          callback.onBadToken(toast);
        }
      } catch (Throwable ignored) { }
    }

    @Override public Display getDefaultDisplay() {
      return windowManager.getDefaultDisplay();
    }

    /**
     * Removal and layout updates are not guarded, so their exceptions reach the caller.
     */
    @Override public void removeViewImmediate(View view) {
      windowManager.removeViewImmediate(view);
    }

    @Override public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
      windowManager.updateViewLayout(view, params);
    }

    @Override public void removeView(View view) {
      windowManager.removeView(view);
    }

    // Abstract in the newer WindowManager this is built against; both pass straight through.
    @Override public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
      windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
    }

    @Override public android.graphics.Region getCurrentImeTouchRegion() {
      return windowManager.getCurrentImeTouchRegion();
    }
  }
}
