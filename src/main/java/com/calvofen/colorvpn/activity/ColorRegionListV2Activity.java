/*
 * Shows a region picker with two tabbed lists and a search box, and finishes with RESULT_OK once a
 * chosen region is saved in LineManager. refreshLists turns LineManager's cached country lines
 * into two LiveData lists, each headed by an auto region row, and the two RegionListFragment tabs
 * observe them. While the search box holds text, a ListView of matching regions replaces the
 * pager. A click from either place goes through login, a user info refresh for some regions, then
 * an accessibility check; a region that is not accessible leads to a reward ad when it is the auto
 * region and to the upgrade screen otherwise. A reward ad is tied to this screen by a random
 * token, and its outcome is read on resume or on an ad placement event.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import account.ResetEvent;
import account.SessionManager;
import error.ErrorInfo;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.VpnManager;
import com.calvofen.colorvpn.adapter.RegionAdapter2;
import com.calvofen.colorvpn.adapter.RegionV2Adapter;
import com.flyco.tablayout.SlidingTabLayout;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.KeyboardUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.activity.AdBaseActivity;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.ad.AdHost;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.TokenAdOperator;
import com.melnovio.common.base.HandlerProvider;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.CountryLinesV2;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.widget.TikActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class ColorRegionListV2Activity extends AdBaseActivity implements AdHost {

    @BindView(R.id.tab_layout)
    SlidingTabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.ll_clear)
    LinearLayout llClear;
    @BindView(R.id.ll_search)
    LinearLayout llSearch;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.search_list)
    ListView searchListView;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;

    /**
     * Adapter for the search ListView only; each tab builds its own RegionAdapter2.
     */
    private RegionV2Adapter regionAdapter;
    private String lastKeyword;

    /**
     * Data for the first tab (ads) and the second tab; the fragments read these fields directly.
     * Both start as empty lists, so a new observer never gets null.
     */
    private final MutableLiveData<List<MultiItemEntity>> adsLines = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<List<MultiItemEntity>> linesData = new MutableLiveData<>(new ArrayList<>());

    /**
     * Holds the token of the current reward ad request, matched in onEvent and handleAdResult.
     */
    private final TokenAdOperator adHelper = new TokenAdOperator();

    /**
     * Region waiting on a reward ad; set only in watchAdForRegion, and handleAdResult does nothing
     * while it is null.
     */
    private RegionList.Region selectedRegion = null;

    /**
     * The result Intent carries no extras; the chosen region is stored in LineManager, not in the
     * result.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ColorRegionListV2Activity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_color_lines_v2;
    }

    private void refreshAdapter() {
        regionAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ResetEvent resetEvent) {
        refreshAdapter();
    }

    private void showRewardError(ErrorInfo errorInfo) throws Exception {
        ToastUtils.showToast(this, errorInfo.getErrorMsg());
    }

    /**
     * Rows whose view type is 0 are not selectable; any other row's region goes through the login
     * check.
     */
    private void onSearchItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = regionAdapter.getItemViewType(position);
        if (type != 0) {
            RegionList.Region region = regionAdapter.getItem(position);
            if (region != null) {
                ensureLoginThenSelect(region);
            }
        }
    }

    /**
     * Skips the login round trip when a session exists. Otherwise it shows a loading dialog, logs
     * in or registers, and continues with the same region once user info arrives; RxLife ties the
     * subscription to this activity and delivers results on the main thread.
     */
    private void ensureLoginThenSelect(RegionList.Region region) {
        if (SessionManager.getInstance().isLoggedIn()) {
            selectRegionWithVipCheck(region);
            return;
        }
        showDialogRes(R.string.loading, true);
        SessionManager.getInstance().loginOrRegister()
                .as(RxLife.asOnMain(this))
                .subscribe(userInfo -> selectAfterUserInfo(region, userInfo), new RegionListV2ResultConsumer(this));
    }

    /**
     * Closes the dialog opened by ensureLoginThenSelect; the user info itself is not used.
     */
    private void selectAfterUserInfo(RegionList.Region region, UserInfo userInfo) throws Exception {
        dismissDialog();
        selectRegionWithVipCheck(region);
    }

    /**
     * A free region other than the auto region is reported as serviceClickVip and waits for fresh
     * user info before selection. Every other region, the auto region included, is reported as
     * serviceClickFree and selected at once.
     */
    private void selectRegionWithVipCheck(RegionList.Region region) {
        if (region.isFree && !LineManager.isAutoRegion(region)) {
            ReportManager.getInstance().getRacingBuilder().start().setEvent("serviceClickVip").build().send();
            SessionManager.getInstance().refreshUserInfo()
                    .as(RxLife.asOnMain(this))
                    .subscribe(userInfo -> selectAfterVipCheck(region, userInfo), new RegionListV2Consumer(this));
        } else {
            ReportManager.getInstance().getRacingBuilder().start().setEvent("serviceClickFree").build().send();
            selectRegion(region);
        }
    }

    /**
     * userInfo is ignored; the refresh only has to finish before selectRegion runs.
     */
    private void selectAfterVipCheck(RegionList.Region region, UserInfo userInfo) throws Exception {
        selectRegion(region);
    }

    private void showAdError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    /**
     * Shows a fixed service failure message rather than the error's own text.
     */
    private void onServiceError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(this, getResources().getString(R.string.fail_to_service));
    }

    /**
     * Wires the search list and the two-tab pager. The lists are filled from cache when
     * LineManager already has a region list; otherwise a loading dialog stays up until the fetch
     * below returns.
     */
    @Override
    protected void initViews() {
        regionAdapter = new RegionV2Adapter();
        searchListView.setAdapter(regionAdapter);
        searchListView.setOnItemClickListener((parent, view, position, id) ->
                ColorRegionListV2Activity.this.onSearchItemClick(parent, view, position, id));

        viewPager.setAdapter(new RegionPagerAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(viewPager);

        if (LineManager.getInstance().hasRegionList()) {
            refreshLists();
        } else {
            showDialogRes(R.string.loading, true);
        }
        // The quiet fetch runs in both cases, so cached lists are redrawn with fresh data when it
        // succeeds.
        LineManager.getInstance().fetchLinesQuiet()
                .as(RxLife.asOnMain(this))
                .subscribe(strings -> onLinesUpdated(strings), new RegionListV2ErrorConsumer(this));
    }

    /**
     * The emitted value is ignored; refreshLists reads the result back from LineManager.
     */
    private void onLinesUpdated(Object r) throws Exception {
        dismissDialog();
        refreshLists();
    }

    /**
     * The expanded flags live on LineManager's shared country objects, so they are reset here
     * rather than left set after this screen closes; ping groups are cleared as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!ListUtils.isEmpty(LineManager.getInstance().getCountries())) {
            for (CountryRegionLines.Country country : LineManager.getInstance().getCountries()) {
                country.setExpanded(false);
            }
        }
        PingManager.getInstance().clearGroups();
    }

    /**
     * The cancel button is visible only while the search box has focus.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Results already follow every text change, so the search key only hides the keyboard;
     * returning true consumes the action.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            KeyboardUtils.hideKeyboard(this, etSearch);
            return true;
        }
        return false;
    }

    /**
     * When showAd returns true the ad is shown and the activity stays open.
     */
    private void onBackClick(View v) {
        if (!showAd()) {
            finish();
        }
    }

    /**
     * Clearing the text fires afterTextChanged with an empty string, which leaves search mode.
     */
    @OnClick({R.id.ll_clear, R.id.tv_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_clear:
                etSearch.setText("");
                break;
            case R.id.tv_cancel:
                clearSearchFocus();
                break;
        }
    }

    /**
     * Losing focus hides the cancel button through onSearchFocusChanged, and the empty text hides
     * the results through applySearch.
     */
    private void clearSearchFocus() {
        etSearch.clearFocus();
        etSearch.setText("");
        KeyboardUtils.hideKeyboard(this, etSearch);
    }

    /**
     * A missing CountryLinesV2 or a missing list becomes an empty list, so each tab still shows
     * its auto row. Example: 3 free countries give linesData 4 items, the auto row labelled with
     * main_location and then the 3 countries.
     */
    private void refreshLists() {
        CountryLinesV2 countryLines = LineManager.getInstance().getLastCountryLines();
        List<CountryRegionLines.Country> free = null;
        List<CountryRegionLines.Country> ads = null;
        if (countryLines != null) {
            free = countryLines.getFree();
            ads = countryLines.getAds();
        }
        if (free == null) free = new ArrayList<>();
        if (ads == null) ads = new ArrayList<>();
        updateCountryFlags(free);
        updateCountryFlags(ads);

        String loc = DisplayUtils.getStringById(R.string.main_location);

        List<MultiItemEntity> freeRegion = new ArrayList<>();
        freeRegion.add(CountryRegionLines.Country.withRegion(loc, RegionList.Region.createAutoRegion()));
        freeRegion.addAll(free);

        List<MultiItemEntity> adsRegion = new ArrayList<>();
        // The ads list's auto row comes from createAutoRegion(1001), not the no-argument form used
        // for the other list.
        adsRegion.add(CountryRegionLines.Country.withRegion(loc, RegionList.Region.createAutoRegion(1001)));
        adsRegion.addAll(ads);

        // setValue must run on the main thread; it pushes the new lists to both tab fragments'
        // observers.
        linesData.setValue(freeRegion);
        adsLines.setValue(adsRegion);
    }

    /**
     * Accessible regions are saved and returned at once; any other region goes to
     * watchAdForRegion.
     */
    private void selectRegion(RegionList.Region region) {
        if (LineManager.getInstance().isRegionAccessible(region)) {
            finishWithRegion(region);
            return;
        }
        watchAdForRegion(region);
    }

    /**
     * Saving before finish means the choice is already in LineManager when the caller receives
     * RESULT_OK.
     */
    private void finishWithRegion(RegionList.Region region) {
        saveSelectedRegion(region);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Only the auto region can be unlocked by a reward ad; the token saved with the request is the
     * one onEvent and handleAdResult later match. Any other region opens the upgrade screen and
     * leaves selectedRegion unchanged.
     */
    private void watchAdForRegion(RegionList.Region region) {
        if (LineManager.isAutoRegion(region)) {
            AdRequest2 adRequest2 = AdRequest2.createEmpty();
            String token = UUID.randomUUID().toString();
            this.selectedRegion = region;
            adHelper.saveInitToken(adRequest2, token);
            adHelper.loadReward(this, "regions", adRequest2);
            return;
        }
        AdNavigator.openUpgradeVip(this, 5);
    }

    private void saveSelectedRegion(RegionList.Region region) {
        LineManager.getInstance().setSelectedRegion(region);
    }

    /**
     * Runs on resume and on a matching ad placement event, and acts only when a region is waiting
     * and the reason string equals the current token. Example: with token t, a reason of t
     * notifies VpnManager and finishes, while null, empty or any other string leaves the screen as
     * it is.
     */
    private void handleAdResult(String failInfo) {
        if (selectedRegion == null) return;
        if (failInfo != null && !TextUtils.isEmpty(failInfo) && failInfo.equals(adHelper.getToken())) {
            VpnManager.getInstance().notifyStatus(selectedRegion.getUniqueKey(), failInfo);
            saveSelectedRegion(selectedRegion);
            // The region finished with is getUsableRegion()'s, which finishWithRegion saves again.
            finishWithRegion(LineManager.getInstance().getUsableRegion());
        }
    }

    /**
     * Marks the first and last region of each country that has two or more regions, and sets
     * hasFree or hasVip from each region's isFree. Example: regions [free, vip, free] get isFirst
     * on index 0 and isLast on index 2, and the country gets both flags; a lone region gets
     * neither position flag. Flags are only ever set to true here.
     */
    private void updateCountryFlags(List<CountryRegionLines.Country> races) {
        if (races.isEmpty()) return;
        for (int i = 0; i < races.size(); i++) {
            List<RegionList.Region> regions = races.get(i).getSubItems();
            if (regions == null) continue;
            if (!ListUtils.isEmpty(regions) && regions.size() > 1) {
                regions.get(regions.size() - 1).isLast = true;
                regions.get(0).isFirst = true;
            }
            for (int j = 0; j < regions.size(); j++) {
                if (regions.get(j).isFree) {
                    races.get(i).setHasFree(true);
                } else {
                    races.get(i).setHasVip(true);
                }
            }
        }
    }

    /**
     * Reports rewardAdWatchSuccess under the given key when value equals Integer 19, and
     * interAdWatchSuccess for any other value, null included.
     */
    @Override
    public void putBundleValue(String key, Object value) {
        dismissDialog();
        if (Objects.equals(value, Integer.valueOf(19))) {
            ReportManager.getInstance().reportRacing(key, "rewardAdWatchSuccess");
        } else {
            ReportManager.getInstance().reportRacing(key, "interAdWatchSuccess");
        }
    }

    /**
     * Replaces any open dialog with the ads loading dialog.
     */
    @Override
    public void putExtra(String placeId, Object errorInfo) {
        dismissDialog();
        showDialog(getString(R.string.tips_loading_ads), true);
    }

    @Override
    public void putAdValue(AdRequest2 adRequest2, String key, Object errorInfo) {
        dismissDialog();
        AdNavigator.postAdEvent(adRequest2);
    }

    /**
     * Empty text leaves search mode. Otherwise the search styling and clear button appear first;
     * when LineManager has no regions the method returns there and the pager stays visible.
     * Matching uses the keyword with punctuation removed.
     */
    private void applySearch(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            hideSearchResults();
            return;
        }
        llSearch.setSelected(true);
        etSearch.setSelected(true);
        llClear.setVisibility(View.VISIBLE);
        String searchPattern = AppUtils.stripPunctuation(keyword);
        List<RegionList.Region> regions = LineManager.getInstance().getRegionList();
        if (ListUtils.isEmpty(regions)) return;
        List<RegionList.Region> searchResults = AppUtils.filterRegionsByPattern(searchPattern, regions);
        updateSearchResults(searchResults);
        setSearchMode(true);
    }

    private void hideSearchResults() {
        setSearchMode(false);
        llSearch.setSelected(false);
        llClear.setVisibility(View.GONE);
    }

    /**
     * The search list and the pager are never visible at the same time.
     */
    private void setSearchMode(boolean active) {
        if (active) {
            searchListView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            return;
        }
        searchListView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the results, so the adapter gets a list separate from the one the filter returned.
     */
    private void updateSearchResults(List<RegionList.Region> regions) {
        ArrayList list = new ArrayList<>(regions);
        regionAdapter.setData(list, true, 0);
    }

    /**
     * Search runs from afterTextChanged, so every edit, programmatic setText calls included,
     * re-filters the list.
     */
    @Override
    protected void initData() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applySearch(s.toString());
            }
        });
        etSearch.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
        etSearch.setOnEditorActionListener((v, actId, event) -> onSearchEditorAction(v, actId, event));
        tikActionBar.setOnLeftClickListener(v -> onBackClick(v));
    }

    /**
     * Only placements whose groupId equals the current token are handled. The pending fail reason
     * is taken and reset to null, so onResume does not handle it a second time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdPlacement object) {
        if (adHelper.getToken() != null && adHelper.getToken().equals(object.groupId)) {
            RewardResultActivity.applyInitToken(object);
            handleAdResult(AdManager.getInstance().lastFailReason.getAndSet(null));
        }
    }

    @Override
    public HandlerProvider getHost() {
        return this;
    }

    @Override
    protected boolean isLightStatusBar() {
        return AppUtils.useLightStatusBar();
    }

    @Override
    public int getRequestType() {
        return 3;
    }

    /**
     * Picks up an ad outcome that arrived while the activity was in the background;
     * getAndSet(null) means each value is handled once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handleAdResult(AdManager.getInstance().lastFailReason.getAndSet(null));
    }

    // Entry points used by the error callbacks of the subscriptions above.
    public static void handleRewardError(ColorRegionListV2Activity activity, ErrorInfo errorInfo) {
        try {
            activity.showRewardError(errorInfo);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void handleServiceError(ColorRegionListV2Activity activity, ErrorInfo errorInfo) {
        try {
            activity.onServiceError(errorInfo);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void handleAdError(ColorRegionListV2Activity activity, ErrorInfo errorInfo) {
        try {
            activity.showAdError(errorInfo);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it: the cast to T is unchecked and
     * erased, and at the call sites T is inferred as RuntimeException. It never returns; the
     * return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A tab page showing one of the activity's two line lists, chosen by the ads argument, which
     * hands region clicks back to the activity.
     */
    public static class RegionListFragment extends androidx.fragment.app.Fragment {

        /**
         * Set in onAttach only when the host is this activity; onViewCreated observes it to reach
         * the host's LiveData.
         */
        private final MutableLiveData<ColorRegionListV2Activity> activityLiveData = new MutableLiveData<>();

        public static RegionListFragment newInstance(boolean ads) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ads", ads);
            RegionListFragment fragment = new RegionListFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Missing arguments select the non-ads list.
         */
        private boolean isAdsTab() {
            Bundle args = getArguments();
            return args != null ? args.getBoolean("ads", false) : false;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (context instanceof ColorRegionListV2Activity) {
                activityLiveData.setValue((ColorRegionListV2Activity) context);
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_lines, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view,
                                  @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Context context = view.getContext();

            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            RegionAdapter2 adapter = new RegionAdapter2(isAdsTab(), regionLine -> onRegionClick(regionLine));
            adapter.expandAll();
            recyclerView.setAdapter(adapter);

            // With change animations off, rows changed in place are redrawn without a cross-fade.
            if (recyclerView.getItemAnimator() != null) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            // observeLines runs with the current host once the view lifecycle is at least started.
            activityLiveData.observe(getViewLifecycleOwner(), activity -> observeLines(adapter, activity));
        }

        private void observeLines(@NonNull RegionAdapter2 adapter,
                                  @Nullable ColorRegionListV2Activity activity) {
            if (activity == null) {
                return;
            }
            // The ads flag picks adsLines or linesData from the host.
            LiveData<List<MultiItemEntity>> data = getLinesData(activity);
            // Observers from an earlier call are dropped, so a repeated attach does not stack a
            // second setNewData observer.
            data.removeObservers(getViewLifecycleOwner());
            data.observe(getViewLifecycleOwner(), adapter::setNewData);
        }

        private LiveData<List<MultiItemEntity>> getLinesData(
                @NonNull ColorRegionListV2Activity activity) {
            return isAdsTab() ? activity.adsLines : activity.linesData;
        }

        private void onRegionClick(RegionList.Region regionLine) {
            if (regionLine != null) {
                selectRegionInActivity(regionLine);
            }
        }

        /**
         * Tab clicks go through the same login and selection chain as search results.
         */
        private void selectRegionInActivity(RegionList.Region regionLine) {
            FragmentActivity activity = requireActivity();
            if (activity instanceof ColorRegionListV2Activity) {
                ((ColorRegionListV2Activity) activity)
                        .ensureLoginThenSelect(regionLine);
            }
        }
    }

    /**
     * Two fixed tabs; each fragment is built on first request and cached in the array for the
     * adapter's lifetime.
     */
    private static class RegionPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length is the tab count.
         */
        private final Fragment[] fragments = new Fragment[2];
        /**
         * Titles follow the positions, so position 0, the ads tab, gets tab_vip_servers.
         */
        private final String[] titles = {
                FobApp.getAppContext().getString(R.string.tab_vip_servers),
                FobApp.getAppContext().getString(R.string.tab_free_servers)
        };

        public RegionPagerAdapter(@NonNull FragmentManager fm) {
            // Only the visible tab's fragment is moved to the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments[position];
            if (fragment == null) {
                fragment = createFragment(position);
                fragments[position] = fragment;
            }
            return fragment;
        }

        // The first tab shows the ads lines.
        private Fragment createFragment(int position) {
            return RegionListFragment.newInstance(position == 0);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
