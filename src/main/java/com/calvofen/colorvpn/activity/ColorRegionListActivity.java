/*
 * Lets the user pick a VPN region, either from a country tree in the RecyclerView or from a flat,
 * filtered search list in the ListView. The choice is returned by storing it in LineManager and
 * finishing with RESULT_OK. A click goes through onRegionClicked, which may refresh user info
 * first, then connectRegion, which splits free and paid regions, then selectRegion, which either
 * finishes or parks the region in pendingRegion. A reward result found on resume opens a dialog,
 * and dismissing it finishes with the parked region. Lines are fetched on every start and rebuild
 * the tree when they arrive.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.adapter.RegionAdapter;
import com.calvofen.colorvpn.adapter.RegionTreeAdapter;
import com.calvofen.colorvpn.dialog.RewardFinishDialog;
import com.tordevio.core.util.KeyboardUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.activity.AdBaseActivity;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.dialog.RewardSucceedDialog;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.widget.TikActionBar;

import account.ResetEvent;
import account.SessionManager;

import error.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
@Deprecated
public class ColorRegionListActivity extends AdBaseActivity {

    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.ll_clear)
    LinearLayout llClear;
    @BindView(R.id.ll_search)
    LinearLayout llSearch;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.ll_region)
    LinearLayout llRegion;

    /**
     * Feeds the search ListView; its data comes only from showRegions.
     */
    private RegionAdapter regionAdapter;
    private ListView searchResultList;
    private RegionTreeAdapter countryAdapter;

    /**
     * True while the ListView shows filter results; it also makes showRegions skip sorting and
     * headers.
     */
    private boolean searching = false;

    private void clearSearch() {
        etSearch.clearFocus();
        // Clearing the text also fires afterTextChanged, which restores the normal list.
        etSearch.setText("");
        KeyboardUtils.hideKeyboard(this, etSearch);
    }

    /**
     * Region chosen before a reward ad was offered; resumePendingRegion applies it once a reward
     * dialog is dismissed.
     */
    private RegionList.Region pendingRegion;

    private String lineMode;

    /**
     * A region that LineManager reports as inaccessible is not returned at once; it is parked and
     * AdNavigator.showRewardAdOrToast is called instead.
     */
    private void selectRegion(RegionList.Region region) {
        if (!LineManager.getInstance().isRegionAccessible(region)) {
            pendingRegion = region;
            AdNavigator.showRewardAdOrToast(this);
        } else {
            finishWithRegion(region);
        }
    }

    private void finishWithRegion(RegionList.Region region) {
        LineManager.getInstance().setSelectedRegion(region);
        // The result intent carries no data; the caller reads the chosen region from LineManager.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void resumePendingRegion() {
        // With nothing parked, the screen just closes without setting a result.
        if (pendingRegion == null) {
            finish();
        } else {
            // The copy of the reward result taken in onResume is dropped once it has been used.
            AdManager.getInstance().rewardResultOther = null;
            finishWithRegion(pendingRegion);
            pendingRegion = null;
        }
    }

    private void connectRegion(RegionList.Region region) {
        // Both branches send a click event first; paid regions then refresh user info and continue
        // in onPremiumChecked, while free ones go straight to selectRegion.
        if (LineManager.isPaidRegion(region)) {
            ReportManager.getInstance().getRacingBuilder().start().setEvent("serviceClickVip").build().send();
            ColorRegionListActivity activity = this;
            SessionManager.getInstance().refreshUserInfo().as(RxLife.asOnMain(this)).subscribe((userInfo) -> activity.onPremiumChecked(region, userInfo), new RegionListErrorConsumer(this));
        } else {
            ReportManager.getInstance().getRacingBuilder().start().setEvent("serviceClickFree").build().send();
            selectRegion(region);
        }
    }

    private void refreshRegionList() {
        // With no countries loaded, the tree is left as it is.
        if (ListUtils.isEmpty(LineManager.getInstance().getCountries())) {
            return;
        }
        for (int i = 0; i < LineManager.getInstance().getCountries().size(); i++) {
            List<RegionList.Region> aRegions = LineManager.getInstance().getCountries().get(i).getSubItems();
            if (aRegions == null) continue;
            // Only countries with two or more regions get first and last marks; a country with a
            // single region gets neither.
            if (!ListUtils.isEmpty(aRegions) && aRegions.size() > 1) {
                aRegions.get(aRegions.size() - 1).isLast = true;
                aRegions.get(0).isFirst = true;
            }
            for (int j = 0; j < aRegions.size(); j++) {
                // hasFree and hasVip are only ever set to true here, so a country with mixed
                // regions ends up with both set.
                if (aRegions.get(j).isFree) {
                    LineManager.getInstance().getCountries().get(i).setHasFree(true);
                } else {
                    LineManager.getInstance().getCountries().get(i).setHasVip(true);
                }
            }
        }


        groupedItems.clear();
        // The auto pseudo-country is always the first tree entry, ahead of the loaded countries.
        groupedItems.add(CountryRegionLines.Country.getAutoAllCountry());
        groupedItems.addAll(LineManager.getInstance().getCountries());
        countryAdapter.setNewData(groupedItems);
    }


    private void showRegions(List<RegionList.Region> aRegions) {
        // The copy keeps LineManager's list safe from the clear and re-inserts done in
        // sortRegions.
        aRegions = new ArrayList<>(aRegions);
        int nSpaceIndex = 0;
        if (!searching)
            nSpaceIndex = sortRegions(aRegions);
        // While searching, regions are passed unsorted with 0; otherwise the third argument is the
        // free-region count returned by sortRegions.
        regionAdapter.setData(aRegions, searching, nSpaceIndex);
    }

    private void onVipCheckPassed(RegionList.Region region, UserInfo userInfo) throws Exception {
        // Reached after the user refresh started in onRegionClicked; the loading dialog closes
        // before the region continues through connectRegion.
        dismissDialog();
        connectRegion(region);
    }

    private void onLoadError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    private void onPremiumChecked(RegionList.Region region, UserInfo userInfo) throws Exception {
        // Any region parked earlier is discarded; when isUserExpiredNow is true the region goes
        // through selectRegion, otherwise showRewardAdOrToast is called without parking it.
        pendingRegion = null;
        if (SessionManager.getInstance().isUserExpiredNow()) {
            selectRegion(region);
        } else {
            AdNavigator.showRewardAdOrToast(this);
        }
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // Rows of view type 0 do nothing on click; for any other row, a non-null region goes
        // through onRegionClicked.
        if (regionAdapter.getItemViewType(i) == 0) {
            return;
        }
        RegionList.Region region = regionAdapter.getItem(i);
        if (region != null)
            onRegionClicked(region);
    }

    private void onBackClicked(View view) {
        // showAd returns true when it displayed an ad, and in that case the screen stays open.
        if (!showAd()) {
            finish();
        }
    }


    private void onSearchFocusChanged(View view, boolean z) {
        // The cancel label is visible only while the search box has focus.
        if (z) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    private void onLinesLoaded(Object object) throws Exception {
        dismissDialog();
        refreshRegionList();
    }

    private void onLinesError(ErrorInfo throwable) throws Exception {
        dismissDialog();
        ToastUtils.showToast(this, getResources().getString(R.string.fail_to_service));
    }

    private void loadLines() {
        ColorRegionListActivity activity = this;
        // Runs on every start, even when cached lines are already drawn, so the tree is rebuilt
        // when the fetch returns.
        LineManager.getInstance().fetchLinesQuiet().as(RxLife.asOnMain(this)).subscribe((list) -> activity.onLinesLoaded(list), new RegionListResultConsumer(this));
    }


    /**
     * Reused backing list for the tree adapter; each refresh clears and refills it.
     */
    private final List<com.chad.library.adapter.base.entity.MultiItemEntity> groupedItems = new ArrayList<>();

    /**
     * Rebuilds aRegions in place as: free header, optional auto region, free regions, premium
     * header, paid regions; auto regions and nulls from the input are dropped. Trace with free A
     * and C, paid B, normal mode: [free header, auto, A, C, premium header, B], returning 2. With
     * no free regions, no header or auto entry is added, only the paid regions remain, and the
     * method returns 0.
     */
    private int sortRegions(List<RegionList.Region> aRegions) {
        if (ListUtils.isEmpty(aRegions)) {
            return 0;
        }
        List<RegionList.Region> freeRegions = new ArrayList<>();
        List<RegionList.Region> vipRegions = new ArrayList<>();
        for (RegionList.Region region : aRegions) {
            if (region != null && region.isFree && !region.isAuto()) {
                freeRegions.add(region);
            } else if (region != null && !region.isFree && !region.isAuto()) {
                vipRegions.add(region);
            }
        }
        int nSpaceIndex = 0;

        aRegions.clear();
        if (!freeRegions.isEmpty()) {
            aRegions.add(0, new RegionList.Region(getResources().getString(R.string.free_server)));
            nSpaceIndex = 1;
        }

        // The list is non-empty here only when the free header was added, so the auto entry lands
        // right after it; a null lineMode makes equalsIgnoreCase false and skips the entry.
        if ("normal".equalsIgnoreCase(lineMode) && !aRegions.isEmpty()) {
            aRegions.add(1, LineManager.getInstance().getLegacyAutoRegion());
            ++nSpaceIndex;
        }

        aRegions.addAll(nSpaceIndex, freeRegions);

        if (!freeRegions.isEmpty()) {
            // freeRegions.size() + nSpaceIndex is the position just past the last free region, for
            // example 2 + 2 = 4 in the trace above.
            aRegions.add(freeRegions.size() + nSpaceIndex, new RegionList.Region(getResources().getString(R.string.premium_server)));
        }

        aRegions.addAll(vipRegions);

        // Returns the free count, not nSpaceIndex.
        return freeRegions.size();
    }

    private void onRegionClicked(RegionList.Region region) {
        // A user who is not logged in gets a loading dialog and a user refresh before the region
        // goes on to connectRegion through onVipCheckPassed.
        if (!SessionManager.getInstance().isLoggedIn()) {
            showDialogRes(R.string.loading, true);
            ColorRegionListActivity activity = this;
            SessionManager.getInstance().refreshUserInfo().as(RxLife.asOnMain(this)).subscribe((userInfo) -> activity.onVipCheckPassed(region, userInfo), new RegionListConsumer(this));
        } else {
            connectRegion(region);
        }
    }


    private void showNormalList() {
        searchResultList.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        llRegion.setVisibility(View.VISIBLE);
        llSearch.setSelected(false);
        llClear.setVisibility(View.GONE);
        // searching is reset only when LineManager has regions, which matches the condition under
        // which onSearchTextChanged set it.
        if (!ListUtils.isEmpty(LineManager.getInstance().getRegionList())) {
            searching = false;
        }
    }

    public void onSearchTextChanged(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            llSearch.setSelected(true);
            etSearch.setSelected(true);
            llClear.setVisibility(View.VISIBLE);

            // Punctuation is stripped before matching, so the filter keyword can differ from the
            // typed text.
            keyword = AppUtils.stripPunctuation(keyword);
            List<RegionList.Region> aRegions = LineManager.getInstance().getRegionList();


            // With no region list, the clear button shows but the view stays on the tree.
            if (!ListUtils.isEmpty(aRegions)) {
                aRegions = AppUtils.filterRegionsByPattern(keyword, aRegions);
                searching = true;
                showRegions(aRegions);
                searchResultList.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                llRegion.setVisibility(View.GONE);
            }
        } else {
            showNormalList();
        }
    }

    @Override
    protected boolean isLightStatusBar() {
        return AppUtils.useLightStatusBar();
    }


    @Override
    protected void initViews() {
        //new all country city adapter
        searchResultList = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a tree region goes through onRegionSelected, which ignores null.
        countryAdapter = new RegionTreeAdapter(null, item -> onRegionSelected(item));
        countryAdapter.expandAll();

        recyclerView.setAdapter(countryAdapter);
        // The default RecyclerView animator is a SimpleItemAnimator, so the cast holds for it;
        // change animations are turned off for item updates.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }


        //new search result adapter
        regionAdapter = new RegionAdapter();
        searchResultList.setAdapter(regionAdapter);
        searchResultList.setOnItemClickListener((parent, view, nPosition, id) -> {
            onItemClick(parent, view, nPosition, id);
        });

        // Cached lines are drawn at once; otherwise a loading dialog shows until loadLines gets a
        // result.
        if (LineManager.getInstance().hasRegionList()) {
            refreshRegionList();
        } else {
            showDialogRes(R.string.loading, true);
        }

        loadLines();
    }

    @Override
    protected void initData() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including setText calls made in code, runs the search or restores
                // the normal list.
                String keyword = editable.toString();
                onSearchTextChanged(keyword);
            }
        });

        ColorRegionListActivity activity = this;
        etSearch.setOnFocusChangeListener((view, z) -> {
            activity.onSearchFocusChanged(view, z);
        });
        etSearch.setOnEditorActionListener((view, actionId, event) -> {
            return activity.onEditorAction(view, actionId, event);
        });
        tikActionBar.setOnLeftClickListener(view -> activity.onBackClicked(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Collapses every country on LineManager's shared objects so their expanded flags do not
        // carry over to the next time they are shown.
        if (!ListUtils.isEmpty(LineManager.getInstance().getCountries())) {
            for (CountryRegionLines.Country country : LineManager.getInstance().getCountries()) {
                country.setExpanded(false);
            }
        }
        PingManager.getInstance().clearGroups();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_color_lines;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reward result present on return is copied into rewardResultOther and cleared at the
        // end, so each result opens a dialog only once.
        if (AdManager.getInstance().rewardResult != null) {
            AdManager.getInstance().rewardResultOther = AdManager.getInstance().rewardResult;
            // A result with no data or with is_reward_second_max set gets the finish dialog; any
            // other result gets the success dialog showing it. Dismissing either dialog resumes
            // the pending region.
            if (AdManager.getInstance().rewardResult.data == null || AdManager.getInstance().rewardResult.data.is_reward_second_max) {

                Dialog dialog = new RewardFinishDialog(this);
                ColorRegionListActivity activity = this;
                dialog.setOnDismissListener(di -> {
                    activity.onRewardFinishDismissed(di);
                });
                dialog.show();

            } else {
                RewardSucceedDialog dialog = new RewardSucceedDialog(this);
                ColorRegionListActivity activity = this;
                dialog.setOnDismissListener(di -> {
                    activity.onRewardDismissed(di);
                });
                dialog.show();
                dialog.showRewardResult(AdManager.getInstance().rewardResult);
            }
            AdManager.getInstance().rewardResult = null;
        }
    }


    @OnClick({R.id.tv_cancel, R.id.ll_clear})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                clearSearch();
                break;
            // Emptying the text fires the watcher, which switches back to the normal list but,
            // unlike cancel, keeps focus and the keyboard.
            case R.id.ll_clear:
                etSearch.setText("");
                break;
        }
    }

    private void onSearchError(ErrorInfo throwable) throws Exception {
        ToastUtils.showToast(this, throwable.getErrorMsg());
    }

    private void onRegionSelected(RegionList.Region region) {
        if (region != null)
            onRegionClicked(region);
    }


    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // Only the search action is consumed; returning false for any other action leaves default
        // handling to the editor.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            KeyboardUtils.hideKeyboard(this, etSearch);
            return true;
        }
        return false;
    }

    private void onRewardDismissed(DialogInterface di) {
        resumePendingRegion();
    }

    private void onRewardFinishDismissed(DialogInterface di) {
        resumePendingRegion();
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ColorRegionListActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Forwards to the private handler and rethrows any exception unchecked through sneakyThrow, as
     * the two helpers below also do.
     */
    public static void dispatchLinesError(ColorRegionListActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onLinesError(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void dispatchSearchError(ColorRegionListActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onSearchError(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void dispatchLoadError(ColorRegionListActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onLoadError(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ResetEvent resetEvent) {
        regionAdapter.notifyDataSetChanged();
    }

    /**
     * Erasure makes the cast unchecked, so a checked exception escapes without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable theException) throws T {
        throw (T) theException;
    }
}
