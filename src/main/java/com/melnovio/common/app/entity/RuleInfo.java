/*
 * Holds the per-app routing rules; getApp().getDirect() gives the entries listed as direct.
 */
package com.melnovio.common.app.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

/**
 * Answer of /app/rules: per-app routing rules.
 */
public class RuleInfo extends BaseResponse {
    private AppRule app;

    public AppRule getApp() {
        return app;
    }

    public static class AppRule {
        /**
         * No setter exists, so this stays null unless the answer fills it.
         */
        private List<String> direct;

        public List<String> getDirect() {
            return direct;
        }
    }
}
