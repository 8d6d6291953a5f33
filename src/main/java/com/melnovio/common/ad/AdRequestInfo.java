/*
 * Read-only view of an ad request as consumed by `AdParams` and `SplashAdSource`; `AdRequest2` is
 * the implementation shown.
 */
package com.melnovio.common.ad;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface AdRequestInfo {
    
    
    String getId();
    
    String getScene();
    
    String getPosition();
    
    @Nullable
    Bundle getBundle();
    
    boolean isCached();
    
    @NonNull
    AdLoadOptions getState();
    
    String getTag();
    
    Map<String, Object> getExtras();
}
