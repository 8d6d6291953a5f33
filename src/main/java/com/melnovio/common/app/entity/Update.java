/*
 * Holds the update answer in update_info: the offered version, whether the upgrade is forced, and
 * its notes.
 */
package com.melnovio.common.app.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * Answer of /app/update-info.
 */
public class Update extends BaseResponse {
    public UpdateInfo update_info;

    public static class UpdateInfo {
        public int version;
        public boolean force_upgrade;
        public String whatsnew;
    }
}
