/*
 * Lets the user turn per-app proxying on or off, choose all apps or a set of package names, and
 * search the installed app list. onCreate binds views, then initData loads saved settings and
 * starts an async app load, then bindListeners wires the controls. appList holds the full loaded
 * list while the adapter may show a filtered one; selectedPackages is handed to the adapter and
 * saved to AppSettings on every pause. Closing the page posts a PageClosed event.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.adapter.ThirdAppAdapter;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.util.KeyboardUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.utils.AppUtils;
import error.ErrorInfo;
import proxy.AppProxyEvents;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class AppProxyActivity extends BaseActivity {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.iv_proxy_enable)
    ImageView ivProxyEnable;

    @BindView(R.id.ll_app_proxy)
    LinearLayout llAppProxy;

    @BindView(R.id.iv_all)
    ImageView ivAll;

    @BindView(R.id.et_search)
    EditText etSearch;

    @BindView(R.id.ll_clear)
    LinearLayout llClear;

    @BindView(R.id.ll_search)
    LinearLayout llSearch;

    @BindView(R.id.tv_cancel)
    TextView tvCancel;

    /**
     * Full app list; its contents are replaced in place on load, so the adapter keeps pointing at
     * the same list.
     */
    private List<ThirdAppInfo> appList = new ArrayList<>();
    private ThirdAppAdapter adapter;
    /**
     * Given to the adapter in initData, changed by onAllClick, and persisted in onPause.
     */
    private Set<String> selectedPackages = new HashSet<>();
    private boolean proxyEnabled = false;
    private boolean allSelected = true;


    /**
     * Shows the full list again and clears the search styling; filterApps calls it when the text
     * becomes empty.
     */
    private void resetList() {
        llSearch.setSelected(false);
        llClear.setVisibility(View.GONE);
        adapter.setNewData(appList);
    }

    /**
     * Clearing the text fires the watcher, so filterApps("") resets the list, and losing focus
     * hides the cancel button through the focus listener.
     */
    private void clearSearch() {
        etSearch.clearFocus();
        etSearch.setText("");
        KeyboardUtils.hideKeyboard(this, etSearch);
    }

    private void initData() {
        // Filled before the adapter is built, so the first binding already sees the saved
        // packages.
        selectedPackages.addAll(AppSettings.getInstance().loadProxyApps());

        proxyEnabled = AppSettings.getInstance().isProxyAppEnabled();
        allSelected = AppSettings.getInstance().isProxyAppAll();
        ivAll.setSelected(allSelected);
        if (proxyEnabled) {
            ivProxyEnable.setSelected(true);
            llAppProxy.setVisibility(View.VISIBLE);
        } else {
            ivProxyEnable.setSelected(false);
            llAppProxy.setVisibility(View.GONE);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ThirdAppAdapter(appList, selectedPackages);
        recyclerView.setAdapter(adapter);
        // Loaded apps go to onAppsLoaded and errors go to AppProxyResultConsumer, both on the main
        // thread within this activity's lifecycle.
        AppSettings.getInstance().getThirdAppsObservable()
                .as(RxLife.asOnMain(this))
                .subscribe(this::onAppsLoaded, new AppProxyResultConsumer(this));
    }


    private void bindListeners() {
        ivProxyEnable.setOnClickListener(this::onProxyEnableClick);
        ivAll.setOnClickListener(this::onAllClick);
        // Filtering runs after every edit, including setText("") from the clear and cancel
        // buttons.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterApps(s.toString());
            }
        });
        etSearch.setOnFocusChangeListener(this::onSearchFocusChange);
        llClear.setOnClickListener(this::onClearClick);
        tvCancel.setOnClickListener(this::onCancelClick);
    }

    /**
     * Refills appList rather than replacing it, so the list object the adapter holds stays valid.
     */
    private void onAppsLoaded(List list) throws Exception {
        appList.clear();
        appList.addAll(list);
        adapter.setNewData(appList);
    }

    private void onProxyEnableClick(View view) {
        // The view's selected state is what gets saved and decides whether the app section is
        // shown.
        view.setSelected(!view.isSelected());
        AppSettings.getInstance().setProxyAppEnable(view.isSelected());
        llAppProxy.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
    }

    private void onAllClick(View view) {
        view.setSelected(!view.isSelected());
        AppSettings.getInstance().setProxyAppAll(view.isSelected());
        // Turning "all" off fills the set with each loaded app's getPackageName() value. Turning it on
        // empties the set. Apps loaded later are not added.
        if (!view.isSelected()) {
            selectedPackages.clear();

            for (ThirdAppInfo appInfo : appList) {
                selectedPackages.add(appInfo.getPackageName());
            }
        } else {
            selectedPackages.clear();
        }

        adapter.notifyDataSetChanged();
    }

    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    private void filterApps(String searchText) {
        // Any non-empty text filters; empty text shows the full list.
        if (!TextUtils.isEmpty(searchText)) {
            llSearch.setSelected(true);
            etSearch.setSelected(true);
            llClear.setVisibility(View.VISIBLE);


            searchText = AppUtils.stripPunctuation(searchText);

            // With nothing loaded yet the adapter is left as it is.
            if (!ListUtils.isEmpty(appList)) {
                List<ThirdAppInfo> filteredList = AppUtils.filterAppsByPattern(searchText, appList);
                adapter.setNewData(filteredList);
            }
        } else {
            resetList();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_proxy);
        ButterKnife.bind(this);
        initData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().post(new AppProxyEvents.PageClosed());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the selection even if the page is left without being
        // destroyed.
        AppSettings.getInstance().setProxyApps(selectedPackages);
    }

    /**
     * Entry point for the error consumer; showLoadError declares Exception, so whatever it throws
     * is passed on unchecked.
     */
    public static void notifyLoadError(AppProxyActivity activity, ErrorInfo errorInfo) {
        try {
            activity.showLoadError(errorInfo);
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns; this throw only marks the path as ending.
            throw rethrowUnchecked(thrown);
        }
    }

    private void showLoadError(ErrorInfo errorInfo) throws Exception {
        ToastUtils.showToast(this, getResources().getString(R.string.tt_sys_error));
    }

    private void onClearClick(View view) {
        // Leaves focus in the field, unlike cancel, and the watcher then restores the full list.
        etSearch.setText("");
    }

    private void onCancelClick(View view) {
        clearSearch();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged, and
        // at the call site T is inferred as RuntimeException.
        throw (T) thrown;
    }
}
