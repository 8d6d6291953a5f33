// Stand-in for the Clash service's profile table row.
package com.github.kr328.clash.service.data;

import com.github.kr328.clash.service.model.Profile;

import java.util.UUID;

public class ProfileRecord {
    private final UUID uuid;
    private final String name;
    private final Profile.Type type;
    private final String source;
    private final long interval;
    private final long updatedAt;

    public ProfileRecord(UUID uuid, String name, Profile.Type type, String source, long interval, long updatedAt) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.source = source;
        this.interval = interval;
        this.updatedAt = updatedAt;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Profile.Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public long getInterval() {
        return interval;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
