// Stand-in for the Clash service's database holder (Room in the library); see ProfileDao.
package com.github.kr328.clash.service.data;

import android.content.Context;

public class Database {
    public static final Database database = new Database();

    public ProfileDao profileDao(Context context) {
        return new ProfileDao(context.getApplicationContext().getSharedPreferences("clash_profiles", Context.MODE_PRIVATE));
    }
}
