/*
 * Default provider that reads the Play install referrer. initialize opens an InstallReferrerClient
 * unless extraction is already done. The setup callback stores the referrer URL and timestamps,
 * parses its source, campaign and gclid with ReferrerParser and stores those too. It then always
 * closes the client and reloads the stored values into the getters.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Map;

public class InstallReferrerTracker extends BaseReferrerTracker implements InstallReferrerStateListener {
    private InstallReferrerClient referrerClient;

    protected InstallReferrerTracker() {
    }

    /**
     * Takes and clears the field under the lock, then ends the connection outside it. A second
     * call finds null and returns at once.
     */
    private void disconnect() {
        InstallReferrerClient client;
        synchronized (this) {
            client = referrerClient;
            referrerClient = null;
        }
        if (client == null) return;
        try {
            client.endConnection();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void connect(InstallReferrerClient.Builder builder) {
        // Closes any earlier client first, so at most one connection is held at a time.
        disconnect();
        if (builder == null) return;
        referrerClient = builder.build();
        referrerClient.startConnection(this);
    }

    private void processReferrerResponse(int responseCode) throws Throwable {
        // Other response codes store nothing and count no attempt, so a later initialize tries
        // again.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrer = response.getInstallReferrer();
            long clickTime = response.getReferrerClickTimestampSeconds();
            long installTime = response.getInstallBeginTimestampSeconds();
            response.getGooglePlayInstantParam();
            saveReferrerDetails(referrer, clickTime, installTime);
            // Utm parse
            ReferrerParser parser = new ReferrerParser();
            Map<String, String> extras = parser.parseReferrer(referrer);
            String source = extras.get(parser.sourceKey);
            String campaign = extras.get(parser.campaignKey);
            String gclid = extras.get(parser.gclidKey);
            saveUtmParams(source, campaign, gclid);
        }
    }

    @Override
    public void initialize(@NonNull Application app, @NonNull Bundle param) {
        try {
            if (isExtractionDone()) return;
            connect(InstallReferrerClient.newBuilder(app));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int i) {
        try {
            processReferrerResponse(i);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs for every response code and after any failure. The client is released and the
            // getters reflect whatever is stored.
            disconnect();
            loadStoredValues();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
