package app.callbacks;

import androidx.annotation.n0_2;

public interface ValueListener {
    /**
     * Has one abstract method, so a lambda or method reference fits.
     */
    void onValue(@n0_2 String value);
}
