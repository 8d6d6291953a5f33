// Stand-in for the Clash service's profile DAO (a Room table in the library): rows kept as
// tab-separated values in a SharedPreferences file, one key per profile id.
package com.github.kr328.clash.service.data;

import android.content.SharedPreferences;

import com.github.kr328.clash.service.model.Profile;

import java.util.UUID;

public class ProfileDao {
    private final SharedPreferences prefs;

    ProfileDao(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean exists(UUID uuid) {
        return prefs.contains(uuid.toString());
    }

    public void insert(ProfileRecord record) {
        write(record);
    }

    public void update(ProfileRecord record) {
        write(record);
    }

    public ProfileRecord queryByUUID(UUID uuid) {
        String row = prefs.getString(uuid.toString(), null);
        if (row == null) return null;
        String[] f = row.split("\t", -1);
        return new ProfileRecord(uuid, f[0], Profile.Type.valueOf(f[1]), f[2], Long.parseLong(f[3]), Long.parseLong(f[4]));
    }

    private void write(ProfileRecord r) {
        String row = r.getName() + "\t" + r.getType().name() + "\t" + r.getSource() + "\t" + r.getInterval() + "\t" + r.getUpdatedAt();
        prefs.edit().putString(r.getUuid().toString(), row).commit();
    }
}
