/*
 * Groups small value types that pass ad state between components: a session with a random id and a
 * start time, a result bundle, a weight, placement metadata, and a family of holders. Each holder
 * pairs a configured ad source with extra context such as parameters, a loader, a name or splash
 * request details. Most fields are final and are set only in constructors.
 */
package com.melnovio.common.ad;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A namespace class only; all of its content is in the nested static types.
 */
public class AdModels {
    public static class AdSession {
        public final AdParams params;
        public final String sessionId;
        public final int priority;
        /**
         * The timestamp and the consumed flag are atomic, so separate threads can update a shared
         * session without a lock.
         */
        public final AtomicLong startTime;
        public final AtomicBoolean consumed;

        public AdSession(AdParams params, String sessionId, int priority) {
            this.startTime = new AtomicLong(System.currentTimeMillis());
            this.consumed = new AtomicBoolean(false);
            this.params = params;
            this.sessionId = sessionId;
            this.priority = priority;
        }

        /**
         * Each session gets a fresh random UUID string as its id and a fixed priority of -2.
         */
        public static AdSession create(AdParams params) {
            return new AdSession(params, UUID.randomUUID().toString(), -2);
        }
    }

    public static class AdResult {
        public final int resultCode;
        public final String resultKey;
        public final android.os.Bundle resultBundle;

        public AdResult(String resultKey, Bundle resultBundle, int resultCode) {
            this.resultKey = resultKey;
            this.resultBundle = resultBundle;
            this.resultCode = resultCode;
        }
    }

    public static class AdWeight {
        public final int weight;
        public final String key;

        public AdWeight(String key, int weight) {
            this.key = key;
            this.weight = weight;
        }
    }

    /**
     * The six-argument constructor leaves `groupId` null. `create` fills in `count` and the three
     * deprecated flags with zero.
     */
    public static class AdPlacement {
        public final String groupId;
        public final String name;
        public final int sortOrder;
        public final int count;
        @Deprecated 
        public final int legacyFlagA;
        @Deprecated 
        public final int legacyFlagB;
        @Deprecated 
        public final int legacyFlagC;

        public AdPlacement(String name, int sortOrder, int count, int legacyFlagA, int legacyFlagB, int legacyFlagC) {
            this(name, sortOrder, null, count, legacyFlagA, legacyFlagB, legacyFlagC);
        }

        public AdPlacement(String name, int sortOrder, String groupId, int count, int legacyFlagA, int legacyFlagB, int legacyFlagC) {
            this.name = name;
            this.sortOrder = sortOrder;
            this.groupId = groupId;
            this.count = count;
            this.legacyFlagA = legacyFlagA;
            this.legacyFlagB = legacyFlagB;
            this.legacyFlagC = legacyFlagC;
        }

        public static AdPlacement create(String name, String groupId, int sortOrder) {
            return new AdPlacement(name, sortOrder, groupId, 0, 0, 0, 0);
        }
    }
    
    /**
     * Base holder for one configured ad source. Subclasses add the context each consumer needs and
     * pass the splash decision up to this class.
     */
    static class AdSourceHolder {
        public AdsInfo.AdListBean.AdSourceBean sourceBean;
        public String placement;
        public boolean isSplash;

        public AdSourceHolder(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash) {
            this.sourceBean = portionBean;
            this.isSplash = isSplash;
        }

        /**
         * With a placement, splash status is derived, not passed: it is true only when the
         * placement equals "splash" exactly, so for example "home_banner" gives false.
         */
        public AdSourceHolder(AdsInfo.AdListBean.AdSourceBean portionBean, String placement) {
            this.sourceBean = portionBean;
            this.placement = placement;
            this.isSplash = AdConstants.SPLASH_PLACEMENT.equals(placement);
        }
    }
    
    
    public static class AdSourceBasic extends AdSourceHolder {
        public AdSourceBasic(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash) {
            super(portionBean, isSplash);
        }
    }

    public static class AdSourceNamed extends AdSourceHolder {
        public String name;

        public AdSourceNamed(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash, String name) {
            super(portionBean, isSplash);
            this.name = name;
        }
    }
    
    public static class AdSourceEntry extends AdSourceHolder {
        public AdSourceEntry(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash) {
            super(portionBean, isSplash);
        }

        public AdSourceEntry(AdsInfo.AdListBean.AdSourceBean portionBean, String placement) {
            super(portionBean, placement);
        }
    }

    
    public static class AdHolder extends AdSourceHolder {
        public final AdParams params;

        public AdHolder(AdsInfo.AdListBean.AdSourceBean portionBean, AdParams adParams, boolean isSplash) {
            super(portionBean, isSplash);
            this.params = adParams;
        }
    }

    
    public static class AdWrapperHolder extends AdSourceHolder {
        public AdLoader2 wrapper;

        public AdWrapperHolder(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash, AdLoader2 adWrapper) {
            super(portionBean, isSplash);
            this.wrapper = adWrapper;
        }
    }
    
    
    /**
     * The id and key come from the optional request: `splashId` is `info.getId()` and `splashKey`
     * is `info.getTag()`, and both are null when no request is given. For an `AdRequest2`,
     * `getTag()` returns its unit id.
     */
    public static class SplashAdSource extends AdSourceHolder {
        public final String splashId;
        public final String splashKey;
        public final boolean preload;
        public final AdParams listener;

        /**
         * This shorter form always sets `preload` to false.
         */
        public SplashAdSource(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash, @Nullable AdRequestInfo info, AdParams listener) {
            this(portionBean, isSplash, false, info, listener);
        }

        public SplashAdSource(AdsInfo.AdListBean.AdSourceBean portionBean, boolean isSplash, boolean preload, @Nullable AdRequestInfo info, AdParams listener) {
            super(portionBean, isSplash);
            this.splashId = info == null ? null : info.getId();
            this.splashKey = info == null ? null : info.getTag();
            this.preload = preload;
            this.listener = listener;
        }
    }
}
