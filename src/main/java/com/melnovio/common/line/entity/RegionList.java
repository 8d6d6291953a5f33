/*
 * Response listing regions both flat (regionLines) and grouped by category (categoryLines). Each
 * Region finds its lines through getRegionLines: an auto region uses its own lines list, and any
 * other region asks LineManager for the lines of its regionId. The selection methods sort the list
 * they get in place with LineInfo.LineComparator, which reorders an auto region's own lines as a
 * side effect. They then filter the sorted lines by websocket support, availability and loss,
 * TikAvailable's bad-line check and, for getBestConnectLine, the session's expiry state.
 */
package com.melnovio.common.line.entity;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ListUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import model.ReportEntity;
import account.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionList extends BaseResponse {

    public List<RegionCategory> categoryLines;
    public List<Region> regionLines;

    /**
     * Regions are equal when their regionIds match, compareTo orders them by descending regionId,
     * and the item type is 1.
     */
    public static class Region implements ReportEntity, Cloneable, Comparable<Region>, MultiItemEntity {

        /**
         * Default power for a region; createAutoRegion(int) replaces it, and getUniqueKey includes
         * it for auto regions.
         */
        public static final int AUTO_TYPE_VIP = 0;
        private static final String CODE_AUTO = "Auto";
        private static final int REGION_ID_AUTO = -1;

        public String code;

        public int categoryId;

        @SerializedName("region")
        public String name;

        public int regionId;

        @SerializedName("iconUrl")
        public String icon;

        @SerializedName("free")
        public boolean isFree;

        @Expose(deserialize = false, serialize = false)
        public boolean isSelected;

        @Expose(deserialize = false, serialize = false)
        public boolean isFirst;

        @Expose(deserialize = false, serialize = false)
        public boolean isLast;

        @Expose(deserialize = false, serialize = false)
        public boolean isOffline;

        public int power = AUTO_TYPE_VIP;

        /**
         * A CopyOnWriteArrayList lets iteration continue without ConcurrentModificationException
         * while other threads change the list.
         */
        public CopyOnWriteArrayList<LineInfo> lines;   // 只有auto线路才有这个

        public Region() {

        }

        public Region(String name) {
            this.name = name;
        }

        /**
         * Same as the no-argument factory, but with the given power, which makes the auto region's
         * unique key differ.
         */
        public static Region createAutoRegion(int power) {
            Region region = createAutoRegion();
            region.power = power;
            return region;
        }

        /**
         * The result has code "Auto", regionId -1, an empty lines list and isFree true, so both
         * isAuto and isRegionAuto are true for it.
         */
        public static Region createAutoRegion() {
            Region autoRegion = new Region();
            autoRegion.code = CODE_AUTO;
            autoRegion.name = RegionList.Region.getAutoName();
            autoRegion.regionId = REGION_ID_AUTO;
            autoRegion.lines = new CopyOnWriteArrayList<>();
            autoRegion.isFree = true;
            return autoRegion;
        }

        public static String getAutoName() {
            return DisplayUtils.getStringById(R.string.main_location);
        }

        /**
         * An exact, case-sensitive match on "SSW".
         */
        private boolean isWs(String proto) {
            return "SSW".equals(proto);
        }

        /**
         * Compares only regionId, so two auto regions with different power or isFree are equal.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Region)) {
                return false;
            }

            return this.regionId == ((Region)obj).regionId;
        }

        /**
         * Walks the sorted lines and keeps the ids of lines that are available, have a loss of 0
         * or below, and are not marked bad by TikAvailable. When proto is "SSW", lines without a
         * websocket domain and null entries are skipped entirely. The ids come out best first.
         */
        public List<Integer> getAvailableIds(String proto) {
            List<Integer> availableIds = new LinkedList<>();
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                sortLine(regionLines);
                for (LineInfo info : regionLines) {
                    if (info == null){
                        continue;
                    }
                    if (isWs(proto) && !info.supportWs()) {
                        continue;
                    }
                    // !(lost <= 0) also rejects a NaN loss.
                    if (!info.isAvailable() || !(info.lost <= 0) || TikAvailable.get().isBadLine(info.id)) {

                        LogUtils.i("ignore line " + info + " | " + "isBad => " + TikAvailable.get().isBadLine(info.id));
                    } else {
                        LogUtils.d("good line is => " + info.toString());
                        availableIds.add(info.id);
                    }
                }
            }else{
                LogUtils.w("getAvailableIds but region line is null");
            }

            // At most 10 ids are returned. Example: 14 good lines give the first 10 ids, as a
            // subList view backed by the LinkedList.
            if(availableIds.size() > 10){
                LogUtils.i("sublist ==> ");
                return availableIds.subList(0, 10);
            }else{
                return availableIds;
            }
        }

        /**
         * Mirrors getAvailableIds: it collects the ids of lines that fail the same test, in sorted
         * order, capped at 10. Skipped nulls and lines filtered out as not websocket-capable are
         * in neither list.
         */
        public List<Integer> getUnAvailableIds(String proto) {
            List<Integer> badlines = new LinkedList<>();
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                sortLine(regionLines);
                for (LineInfo info : regionLines) {
                    if (info == null){
                        continue;
                    }
                    if (isWs(proto) && !info.supportWs()) {
                        continue;
                    }
                    if (!info.isAvailable() || !(info.lost <= 0) || TikAvailable.get().isBadLine(info.id)) {

                        LogUtils.i("ignore line " + info + " | " + "isBad => " + TikAvailable.get().isBadLine(info.id));
                        badlines.add(info.id);
                    } else {
                        LogUtils.d("good line is => " + info.toString());
                    }
                }
            }else{
                LogUtils.w("getAvailableIds but region line is null");
            }

            if(badlines.size() > 10){
                LogUtils.i("sublist ==> ");
                return badlines.subList(0, 10);
            }else{
                return badlines;
            }
        }

        /**
         * Any exception from sorting is logged and swallowed, and the caller goes on with the list
         * in whatever order it then has.
         */
        private void sortLine(List<LineInfo> availableIds) {
            try {
                Collections.sort(availableIds, new LineInfo.LineComparator());
            } catch (Exception e) {
                LogUtils.w("Arrays sort error!!!! e => " + e);
            }
        }

        /**
         * Example: a free auto region with power 0 gives "auto_0_0_-1", a paid one with power 2
         * gives "auto_1_2_-1", and a non-auto region with categoryId 3 and regionId 12 gives
         * "3_12".
         */
        public String getUniqueKey() {
            String key;
            if (isAuto()) {

                key = String.format(
                        Locale.ROOT,
                        "auto_%d_%d_%s",
                        isFree ? 0 : 1, power, regionId);
            } else {
                key = categoryId + "_" + regionId;
            }
            return key;
        }

        /**
         * True at the first line tagged "streaming". hasNormal and hasGame do the same for
         * "normal" and "game". A null or empty list gives false.
         */
        public boolean hasStreaming() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.isMediaLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean hasNormal() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.isNormalLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean hasGame() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.isGameLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isAuto() {
            return CODE_AUTO.equals(code);
        }

        /**
         * Unlike isAuto, which checks only the code, this also requires regionId -1. A null region
         * gives false.
         */
        public static boolean isRegionAuto(Region region) {
            return region != null && region.isAuto() && region.regionId == REGION_ID_AUTO;
        }

        /**
         * Returns the first line after sorting, which can be a line whose ping failed when no ping
         * succeeded. Returns null for a null or empty list.
         */
        public LineInfo getBestLine() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                sortLine(regionLines);
                return regionLines.get(0);
            }

            return null;
        }

        /**
         * Returns the first line, in sorted order, that passes the session, websocket and bad-line
         * filters, or null when none passes.
         */
        public LineInfo getBestConnectLine(String proto) {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                sortLine(regionLines);
                for(LineInfo line : regionLines){

                    // While isUserExpiredNow reports false, lines that are not free are skipped.
                    // Only when it reports true are paid lines also considered.
                    if(!SessionManager.getInstance().isUserExpiredNow() && !line.isFree){
                       LogUtils.i("getLine but not free");
                        continue;
                    }

                    if (isWs(proto) && !line.supportWs()){
                        LogUtils.i("is websocket protocol and info not support ws line => " + line.name);
                        continue;
                    }

                    if(TikAvailable.get().isBadLine(line.id)){
                        LogUtils.i("is bad line => " + line);
                        continue;
                    }
                    return line;
                }
            }
            return null;
        }

        /**
         * Passes every line, in its current order, to LineManager.applyCachedResult.
         */
        public void resetResult() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo info : regionLines) {
                    LineManager.getInstance().applyCachedResult(info);
                }
            }
        }

        /**
         * True when any line has a websocket domain.
         */
        public boolean supportWs() {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo info : regionLines) {
                    if (info.supportWs()) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Every line lookup in Region goes through this method. An auto region returns its own
         * lines field, which createAutoRegion sets to an empty list. Other regions get
         * LineManager's list for their regionId.
         */
        private List<LineInfo> getRegionLines() {
            return isAuto() ? lines : LineManager.getInstance().getLinesForRegion(regionId);
        }

        /**
         * A linear search that returns the first line with the id. It logs and returns null when
         * there is none.
         */
        public LineInfo getLineById(int target) {
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.id == target) {
                        return regionLine;
                    }
                }
            }

            LogUtils.w("getLineById but get null lineId => " + target);
            return null;
        }

        /**
         * Maps line id to result, only for lines with a positive udpingPort and a non-null result.
         * When ids repeat, the later line's result wins. The map may be empty but is never null.
         */
        public Map<Integer, UdpingResult> getUdpingResult() {
            Map<Integer, UdpingResult> udpingMap = new HashMap<>();
            List<LineInfo> regionLines = getRegionLines();
            if (ListUtils.isNotEmpty(regionLines)) {
                for (LineInfo info : regionLines) {
                    if (info == null){
                        continue;
                    }
                    if (info.udpingPort > 0 && info.getUdpingResult() != null) {
                        LogUtils.d("udpingResult line is => " + info.toString());
                        udpingMap.put(info.id, info.getUdpingResult());
                    }
                }
            }else{
                LogUtils.w("getAvailableIds but region line is null");
            }

            return udpingMap;
        }

        /**
         * Object.clone is shallow, so the clone shares the same lines list. Because Region
         * implements Cloneable, super.clone does not throw here.
         */
        @Override
        public Region clone() {
            Region clone = null;
            try {
                clone = (Region) super.clone();
            } catch (CloneNotSupportedException e) {
                LogUtils.w("CloneNotSupportedException => " + e);
            }

            return clone;
        }

        @Override
        public int compareTo(Region o) {
            // Orders by descending regionId; equal regionIds give 0, and this region ranks
            // before null. Example: 5 vs 7 gives 1, so sorting is by descending regionId.
            if (o == null) {
                return -1;
            }
            return Integer.compare(o.regionId, this.regionId);
        }

        @Override
        public String toString() {
            return "Region{" +
                    "name='" + name + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", isFree=" + isFree +
                    '}';
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * One category's name and id together with its regions, as listed in categoryLines.
     */
    public static class RegionCategory implements ReportEntity {
        public String category;
        public int categoryID;
        public List<Region> regions;
    }
}
