/*
 * Sends single-step ad reports, each on a builder taken from a static pool of at most 50
 * instances. Each reporting method obtains a builder and calls start() to clear whatever the
 * reused instance held. It then records one step, builds and sends. The pooled builder's send()
 * puts the instance back on the pool.
 */
package com.melnovio.common.report;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.AdLoadOptions;
import com.melnovio.common.ad.entity.AdsInfo;

import java.util.Map;

public class AdReporter {
    private final boolean enabled;

    /* object pool */
    private static final Object POOL_LOCK = new Object();
    /**
     * Head of a singly linked free list threaded through PooledReport.nextInPool. poolHead and
     * poolSize are read and written only while holding POOL_LOCK.
     */
    private static PooledReport poolHead;
    private static int poolSize;
    private static final int MAX_POOL_SIZE = 50;

    public AdReporter() {
        enabled = true;
    }

    /**
     * Once 50 instances are pooled, further returned builders are not kept.
     */
    private static void recycle(PooledReport report) {
        synchronized (POOL_LOCK) {
            if (poolSize >= MAX_POOL_SIZE) return;
            report.nextInPool = poolHead;
            poolHead = report;
            poolSize++;
        }
    }

    /**
     * Pops the head when one is available; an empty pool makes a new builder outside the lock.
     * nextInPool is cleared so a handed-out builder holds no link into the pool.
     */
    private static PooledReport obtain() {
        synchronized (POOL_LOCK) {
            if (poolHead != null) {
                PooledReport r = poolHead;
                poolHead = r.nextInPool;
                r.nextInPool = null;
                poolSize--;
                return r;
            }
        }
        return new PooledReport();
    }

    public void reportNothing(
            AdsInfo.AdListBean.AdSourceBean adSource, String place, final String showPlace
    ) {
    }

    public void reportShowError(
            AdsInfo.AdListBean.AdSourceBean adSource, String place, final String showPlace,
            String errorCode, final String errorDetail
    ) {
        // start() must come first because the builder may be a reused one, and start() clears its
        // previous fields, path and load count.
        obtain().start()
                .recordShowError(adSource, place, showPlace, errorCode, errorDetail)
                .build().send();
    }
    
    public void reportLoadFailWithExtras(
            AdsInfo.AdListBean.AdSourceBean adSource, String place, String firm,
            String errorCode, String errorDetail, Map<String, String> extraData
    ) {
        obtain().start()
                .loadFail(adSource, place, firm, errorCode, errorDetail, extraData)
                .build().send();
    }

    public void reportShowSuccess(
            AdsInfo.AdListBean.AdSourceBean adSource,
            String place,
            String showPlace
    ) {
        obtain().start()
                .markShowSuccess(adSource, place, showPlace)
                .build()
                .send();
    }

    public void reportLoad(
            AdsInfo.AdListBean.AdSourceBean adSource, String place
    ) {
        obtain().start()
                .startLoad(adSource, place)
                .build()
                .send();
    }

    public void reportLoadSuccess(
            AdsInfo.AdListBean.AdSourceBean adSource, String place, String firm
    ) {
        obtain().start()
                .loadSuccess(adSource, place, firm)
                .build()
                .send();
    }
    
    public void reportShowFail(
            String showPlace
    ) {
        obtain().start()
                .recordShow(showPlace)
                .build()
                .send();
    }
    
    public void reportRewarded(
            AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace, String showScene, String rewardData
    ) {
        obtain().start()
                .rewarded(adSource, place, showPlace, showScene, rewardData)
                .build()
                .send();
    }
    
    public void reportShowFailWithAd(
            String showPlace, @NonNull AdLoadOptions options
    ) {
        obtain().start()
                .failShow(showPlace, options)
                .build()
                .send();
    }

    /**
     * Overrides send() so that calling it returns this builder to the pool. nextInPool is the link
     * used while it sits there.
     */
    private static class PooledReport extends AdReportBuilder2 {
        private PooledReport nextInPool;

        @Override
        public void send() {
            recycle(this);
        }
    }
}
