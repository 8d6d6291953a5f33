/*
 * Callback that receives the toast whose window could not be added because of a bad token.
 */
package me.drakeet.support.toast;

import android.widget.Toast;

import androidx.annotation.NonNull;

public interface BadTokenListener {

  void onBadToken(@NonNull Toast toast);
}
