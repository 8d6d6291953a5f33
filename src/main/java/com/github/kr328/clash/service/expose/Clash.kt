/*
 * Entry points for starting the Clash services, saving a YAML profile, reading traffic counters
 * and running common initialization. Both start paths pick TunService or ClashService by the
 * startTun flag through selectServiceIntent. A profile is written as config.yaml in a directory
 * named by its UUID under filesDirectory, then inserted or updated in the database as a File
 * profile.
 */
package com.github.kr328.clash.service.expose

import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.github.kr328.clash.common.CommonInitializer
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ProfileRecord
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.ServiceLauncher
import com.github.kr328.clash.service.util.filesDirectory
import compat.ServiceStarter
import intents.ServiceActions
import java.io.File
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

fun startClash(context: Context, startTun: Boolean) {
    ServiceStarter.start(context, selectServiceIntent(context, startTun))
}

fun KClass<*>.newIntentFor(context: Context): Intent = Intent(
    context, this.java
)

fun Context.startServiceCompat(intent: Intent) {
    // From Android O on, startForegroundService is needed to start a service from the background,
    // and the started service must then call startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}

fun startMainService(context: Context) {
    ServiceLauncher.launch(context, Intent(ServiceActions.MAIN))
}

fun writeProfileText(context: Context, uuid: UUID, name: String, text: String) {
    // The file is written before the record is stored, so a failed write leaves the database
    // unchanged. Repeating the call with the same uuid overwrites the file and updates the record.
    getProfileConfigFile(context, uuid).writeText(text)

    addProfile(context, uuid, name);
}

fun getProfileConfigFile(context: Context, uuid: UUID): File {
    // The parent directory and file are created when missing, so callers always get an existing
    // file, empty if it is new.
    val path = context.filesDirectory.resolve(uuid.toString()).resolve("config.yaml")

    if (!path.parentFile.exists()) {
        path.parentFile.mkdirs()
    }

    if (!path.exists()) {
        path.createNewFile();
    }

    return path
}

fun addProfile(context: Context, uuid: UUID, name: String) {
    // The record is rebuilt each time with an empty string, zero and the current time, so updating
    // an existing profile replaces those fields too.
    val yamlProfile = ProfileRecord(uuid, name, Profile.Type.File, "", 0, System.currentTimeMillis())

    // runBlocking holds the calling thread until the exists check and the insert or update finish.
    runBlocking {
        val dao = Database.database.profileDao(context)
        if (!dao.exists(yamlProfile.uuid)) {
            dao.insert(yamlProfile)
        } else {
            dao.update(yamlProfile)
        }
    }
}

fun initFromContext(context: Context?) {
    // A null context, or an application context that is not an Application, returns without
    // initializing.
    initApplication(context?.applicationContext as? Application ?: return);
}

fun startServiceComponent(context: Context, startTun: Boolean): ComponentName? {
    // Unlike startClash, this uses plain startService and returns the started component, or null
    // if none was found.
    return context.startService(selectServiceIntent(context, startTun))
}

private fun selectServiceIntent(context: Context, startTun: Boolean): Intent {
    if (startTun)
        return TunService::class.newIntentFor(context)
    else
        return ClashService::class.newIntentFor(context)
}

fun getImportTraffic(): Long = Clash.importTraffic()

fun getNativeTraffic(): Long = Clash.nativeTraffic()

fun initApplication(application: Application?) {
    if (application == null) {
        return;
    }

    CommonInitializer.init(application)
}
