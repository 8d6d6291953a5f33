package com.melnovio.common.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.base.BaseActivity;
import com.tordevio.core.util.ToastUtils;

/**
 * Screen offering a rewarded ad. Layout from getLayoutResId (or getLayoutId); then onPreInit,
 * initView and setupListeners run in that order. A layout with a result container (fl_result, the
 * connect succeed screen) shows the connect-result ad there, as the other result screens do.
 */
public abstract class BaseRewardActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ButterKnife.bind(this);
        onPreInit();
        initView();
        setupListeners();
        FrameLayout result = findViewById(R.id.fl_result);
        if (result != null) {
            AdManager.getInstance().showConnectResult(result);
        }
    }

    protected int getLayoutId() {
        return 0;
    }

    protected int getLayoutResId() {
        return getLayoutId();
    }

    protected void onPreInit() {
    }

    protected void initView() {
    }

    protected void setupListeners() {
    }

    protected void initListener() {
    }

    public void showLoading(String message, boolean cancelable) {
        showDialog(message, cancelable);
    }

    public void hideLoading() {
        dismissDialog();
    }

    /** Without an ad to show, the loading ends with a "try later" toast. */
    protected void showRewardAd() {
        if (!AdManager.getInstance().showRewardAdNow(getLifecycle(), true, true)) {
            hideLoading();
            ToastUtils.showToast(R.string.tips_no_ad_try_later);
        }
    }
}
