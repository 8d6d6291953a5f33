package com.melnovio.common.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.ad.AdManager;
import com.melnovio.common.base.BaseActivity;

/**
 * Screen built from getLayoutId that can show the main ad when the user leaves it.
 */
public abstract class AdBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    /** Shows the main ad; true while it shows, so the caller keeps the screen open. */
    protected boolean showAd() {
        return AdManager.getInstance().showConnectAd(true);
    }
}
