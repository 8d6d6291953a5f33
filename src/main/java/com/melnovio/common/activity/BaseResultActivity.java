/*
 * Base for connect result screens. onCreate sets the subclass layout, binds views, and calls
 * initViews before bindData, so the container from getResultContainer exists when the
 * connect-result ad is placed in it.
 */
package com.melnovio.common.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.ad.AdManager;
import com.melnovio.common.base.BaseActivity;

/**
 * Connect result screen: its layout, then the connect-result ad in getResultContainer.
 */
public abstract class BaseResultActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding must come after setContentView, because the views it looks up come from that
        // layout.
        ButterKnife.bind(this);
        initViews();
        bindData();
    }

    protected abstract int getLayoutId();

    protected abstract FrameLayout getResultContainer();

    protected void initViews() {
    }

    /**
     * A subclass that overrides bindData without calling super drops the result ad.
     */
    protected void bindData() {
        AdManager.getInstance().showConnectResult(getResultContainer());
    }
}
