/*
 * Models an ad configuration response: the list holds one AdListBean per ad place, each with its
 * candidate AdSourceBean entries, and each source may carry an AdConfig of native display toggles.
 * Sources order themselves by priority through compareTo, and type checks are handed to
 * AdTypeFilter along with the bean itself. All classes are plain mutable holders, and lists are
 * stored and returned as given, with no copying or null checks.
 */
package com.melnovio.common.ad.entity;

import com.melnovio.common.ad.AdTypeFilter;
import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ReportEntity;

public class AdsInfo extends BaseResponse {

    /**
     * Null until set; getAd_list returns this same list object, so changes a caller makes to it
     * are seen here.
     */
    private List<AdListBean> ad_list;
    public static final int RW_FALLBACK_MODE_NONE = 0;
    public static final int RW_FALLBACK_MODE_RWI = 1;
    public static final int RW_FALLBACK_MODE_ALL = 2;

    public List<AdListBean> getAd_list() {
        return ad_list;
    }

    public void setAd_list(List<AdListBean> ad_list) {
        this.ad_list = ad_list;
    }

    /**
     * Groups the sources configured for one ad place name; ad_source is returned as stored, not
     * sorted by priority, and may be null.
     */
    public static class AdListBean implements ReportEntity {

        private String ad_place;
        private List<AdSourceBean> ad_source;

        public String getAd_place() {
            return ad_place;
        }

        public List<AdSourceBean> getAd_source() {
            return ad_source;
        }

        public void setAd_place(String ad_place) {
            this.ad_place = ad_place;
        }

        public void setAd_source(List<AdSourceBean> ad_source) {
            this.ad_source = ad_source;
        }

        /**
         * One candidate unit within a place, identified by unit_id and ranked against its siblings
         * by priority.
         */
        public static class AdSourceBean implements Comparable<AdSourceBean>, ReportEntity {

            private int priority;
            private String unit_id;
            private String type;
            private String ad_type;
            private AdConfig ad_config;

            public AdConfig getAd_config() {
                return ad_config;
            }

            public String getAd_type() {
                return ad_type;
            }

            public int getPriority() {
                return priority;
            }

            public String getType() {
                return type;
            }

            public String getUnit_id() {
                return unit_id;
            }

            public void setAd_config(AdConfig ad_config) {
                this.ad_config = ad_config;
            }

            public void setAd_type(String ad_type) {
                this.ad_type = ad_type;
            }

            public void setPriority(int priority) {
                this.priority = priority;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setUnit_id(String unit_id) {
                this.unit_id = unit_id;
            }

            /**
             * Classification is left to AdTypeFilter, which receives this whole bean;
             * isInterstitialAd works the same way.
             */
            public boolean isNativeAd() {
                return AdTypeFilter.isNative(this);
            }

            public boolean isInterstitialAd() {
                return AdTypeFilter.isInterstitial(this);
            }

            /**
             * Sorts higher priority first: it returns -1 (this first) unless the other has a
             * strictly greater priority. Example: priorities 5 vs 3 give -1, 3 vs 5 give 1, and 4
             * vs 4 or a null argument give -1, so 0 is never returned.
             */
            @Override
            public int compareTo(AdSourceBean o) {
                if (o != null && priority < o.priority) {
                    return 1;
                }
                return -1;
            }

            /**
             * Omits ad_config, so two sources that differ only in their config print the same.
             */
            @Override
            public String toString() {
                return "AdSourceBean{" +
                        "priority=" + priority +
                        ", unit_id='" + unit_id + '\'' +
                        ", type='" + type + '\'' +
                        ", ad_type='" + ad_type + '\'' +
                        '}';
            }

            /**
             * Native layout settings for a source: five element toggles and a native_type number,
             * which stay false and 0 when never set.
             */
            public static class AdConfig implements ReportEntity {

            private boolean is_content_enable;
            private boolean is_callto_enable;
            private boolean is_title_enable;
            private boolean is_media_enable;
            private boolean is_logo_enable;
            private int native_type;

            public int getNative_type() {
                return native_type;
            }

            public boolean isIs_callto_enable() {
                return is_callto_enable;
            }

            public boolean isIs_content_enable() {
                return is_content_enable;
            }

            public boolean isIs_logo_enable() {
                return is_logo_enable;
            }

            public boolean isIs_media_enable() {
                return is_media_enable;
            }

            public boolean isIs_title_enable() {
                return is_title_enable;
            }

            public void setIs_callto_enable(boolean is_callto_enable) {
                this.is_callto_enable = is_callto_enable;
            }

            public void setIs_content_enable(boolean is_content_enable) {
                this.is_content_enable = is_content_enable;
            }

            public void setIs_logo_enable(boolean is_logo_enable) {
                this.is_logo_enable = is_logo_enable;
            }

            public void setIs_media_enable(boolean is_media_enable) {
                this.is_media_enable = is_media_enable;
            }

            public void setIs_title_enable(boolean is_title_enable) {
                this.is_title_enable = is_title_enable;
            }

            public void setNative_type(int native_type) {
                this.native_type = native_type;
            }
        }
        }
    }
}
