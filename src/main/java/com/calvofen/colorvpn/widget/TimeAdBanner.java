/*
 * Connects a banner that holds a free-time label and two reward groups to the VPN state and to ad
 * loading. Tapping the first group loads an interstitial ad and tapping the second loads a
 * rewarded ad, each under a fresh random token and reported by placement. Streams from VpnManager,
 * observed with the host's owner, drive the free-time text and two countdown badges. The banner
 * starts hidden, is shown on a connected event unless the session has expired, and is hidden on a
 * stop event; its EventBus registration ends when the host lifecycle reaches ON_DESTROY.
 */
package com.calvofen.colorvpn.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.VpnManager;
import com.melnovio.common.ad.AdHost;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.TokenAdOperator;
import com.melnovio.common.connect.vpn.VpnEvents;
import com.melnovio.common.report.ReportManager;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import account.SessionManager;

public class TimeAdBanner implements LifecycleEventObserver {
    private final View rootView;
    private final TextView freeTimeView;
    private final View groupRewardTwo;

    /**
     * For an activity that is also an ad host; it finds the banner by its root id in that
     * activity's layout.
     */
    public <T extends Activity & AdHost> TimeAdBanner(
            String placement,
            TokenAdOperator adOperator,
            T host
    ) {
        // The cast to AdHost selects the four-argument constructor.
        this(placement, adOperator, (AdHost) host, host.findViewById(R.id.rw_root));
    }

    /**
     * Child views are looked up once; the masks and counters are held only by the observer
     * lambdas, not kept as fields.
     */
    public TimeAdBanner(
            String placement,
            TokenAdOperator adOperator,
            AdHost host,
            View banner
    ) {
        this.rootView = banner;
        this.freeTimeView = banner.findViewById(R.id.tv_rw_free_time);
        final View groupRewardOne = banner.findViewById(R.id.group_color_rw_1);
        final View counterOneMask = banner.findViewById(R.id.color_rw_1_mask);
        final TextView counterOneText = banner.findViewById(R.id.color_rw_1_counter);
        this.groupRewardTwo = banner.findViewById(R.id.group_color_rw_2);
        final View counterTwoMask = banner.findViewById(R.id.color_rw_2_mask);
        final TextView counterTwoText = banner.findViewById(R.id.color_rw_2_counter);

        counterOneMask.setOnClickListener(TimeAdBanner::onMaskOneClicked);
        counterTwoMask.setOnClickListener(TimeAdBanner::onMaskTwoClicked);

        groupRewardOne.setOnClickListener(v -> {
            TimeAdBanner.onAddOneHourClicked(placement, adOperator, host, v);
        });

        groupRewardTwo.setOnClickListener(v -> {
            TimeAdBanner.onAddTwoHourClicked(placement, adOperator, host, v);
        });

        // Each stream is observed with the host's owner: successes feed the free-time label in
        // milliseconds, and the two countdowns feed counter one and counter two.
        VpnManager.getInstance().observeSuccesses().observe(host.getOwner(), this::updateFreeTime);
        VpnManager.getInstance().getInterCountdown().observe(host.getOwner(), (timeLeft) -> this.updateCounterOne(counterOneText, counterOneMask, timeLeft));
        VpnManager.getInstance().getInitCountdown().observe(host.getOwner(), (timeLeft) -> this.updateCounterTwo(counterTwoText, counterTwoMask, timeLeft));
        // The banner stays hidden until a ConnectedEvent arrives.
        hideBanner();

        // Registered here and unregistered on ON_DESTROY, which is why the instance observes its
        // host's lifecycle.
        EventBus.getDefault().register(this);
        host.getLifecycle().addObserver(this);
    }

    private static void onMaskOneClicked(View view) {

    }

    private static void onMaskTwoClicked(View view) {

    }

    /**
     * The same random token is used as the request id and stored through saveInterToken before
     * loadInterstitial runs.
     */
    private static void onAddOneHourClicked(String placement, TokenAdOperator adOperator, AdHost host, View view) {
        ReportManager.getInstance().reportRacing(placement, "clickAdd1HourAd");
        String token = UUID.randomUUID().toString();
        AdRequest2 req = AdRequest2.createWithId(token);
        adOperator.saveInterToken(req, token);
        adOperator.loadInterstitial(host, placement, req);
    }

    /**
     * The rewarded flow stores its token with setToken instead of saveInterToken.
     */
    private static void onAddTwoHourClicked(String placement, TokenAdOperator adOperator, AdHost host, View view) {
        ReportManager.getInstance().reportRacing(placement, "clickAdd2HourAd");
        String token = UUID.randomUUID().toString();
        AdRequest2 req = AdRequest2.createWithId(token);
        adOperator.setToken(token);
        adOperator.loadReward(host, placement, req);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            EventBus.getDefault().unregister(this);
        } else if (event == Lifecycle.Event.ON_RESUME) {

        }
    }

    // region EVENT BUS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnEvents.StopEvent disconnectedEvent) {
        hideBanner();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnEvents.ConnectedEvent connectedEvent) {
        showBanner();
    }

    // endregion

    private void updateFreeTime(Long millis) {
        // Milliseconds are cut to whole seconds before formatting, so 3725999 ms is formatted as
        // 3725 seconds.
        this.freeTimeView.setText(com.melnovio.common.utils.AppUtils.formatSecondsToHms(TimeUnit.MILLISECONDS.toSeconds(millis)));
    }

    private void updateCounterOne(TextView counter, View mask, Integer timeLeft) {
        this.updateCountdown(counter, mask, timeLeft);
    }

    private void updateCounterTwo(TextView counter, View mask, Integer timeLeft) {
        this.updateCountdown(counter, mask, timeLeft);
    }

    private void updateCountdown(TextView counter, View mask, Integer timeLeft) {
        // A positive time shows both the mask and the counter, while zero or a negative value
        // hides both.
        int visibility = timeLeft > 0 ? View.VISIBLE : View.GONE;

        // Visibility is set only when it changes; the mask is checked for null but the counter is
        // not.
        if (mask != null && mask.getVisibility() != visibility) {
            mask.setVisibility(visibility);
        }

        if (counter.getVisibility() != visibility) {
            counter.setVisibility(visibility);
        }

        if (timeLeft <= 0) {
            counter.setText("");
        } else {
            // For example 42 becomes "42s"; Locale.ROOT keeps the digits the same whatever the
            // device locale.
            counter.setText(String.format(Locale.ROOT, "%ds", timeLeft));
        }
    }

    public void showBanner() {
        SessionManager sm = SessionManager.getInstance();
        // The banner stays hidden if the user's session counts as expired at this moment.
        if (!sm.isUserExpiredNow()) {
            this.rootView.setVisibility(View.VISIBLE);
        }
    }

    public void hideBanner() {
        this.rootView.setVisibility(View.GONE);
    }

    /**
     * Acts as a tap on the second group, so it runs the same rewarded ad flow as a user click,
     * including the report.
     */
    public void triggerRewardTwo() {
        this.groupRewardTwo.performClick();
    }
}
