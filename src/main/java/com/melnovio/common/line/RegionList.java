/*
 * Carries a response of regions and region categories, and gives each Region the logic used to
 * pick connection lines. Every lookup starts at getRegionLines: the auto region (code "Auto")
 * answers from its own lines field, and any other region fetches its lines by regionId through
 * b.else__2().throw_. The methods that rank lines first sort that list in place with sortLine,
 * then filter it by protocol, availability, loss and TikAvailable's bad-line record. Because the
 * sort is in place, later users of the same list see the new order as a side effect.
 */
package com.melnovio.common.line;

import androidx.annotation.n0;

import com.chad.library.adapter.base.entity.c;
import com.tordevio.core.entity.a;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.new_.e0;
import com.tordevio.core.new_.o;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.break_.i;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Region 是 国家下面的东西
 */
public class RegionList extends BaseResponse {

    /**
     * Both lists start null and are read and written directly, with no accessors.
     */
    public List<Region> regionLines;
    public List<RegionCategory> categoryLines;

    public static class RegionCategory implements a {
        public List<Region> regions;
        public String category;

        public int categoryID;
    }

    public static class Region implements a, Cloneable, Comparable<Region>, c {
        /**
         * Together with CODE_AUTO, marks the synthetic auto region; isRegionAuto requires both
         * values, whereas isAuto checks only the code.
         */
        private static final int REGION_ID_AUTO = -1;
        private final static String CODE_AUTO = "Auto";
        /**
         * region
         */
        @SerializedName("region")
        public String name;
        /**
         * region id
         */
        public int regionId;

        public int categoryId;
        /**
         * 启用免费通道标志
         */
        @SerializedName("free")
        public boolean isFree;

        public boolean isOffline;

        public String code;
        /**
         * region icon
         */
        @SerializedName("iconUrl")
        public String icon;

        /**
         * 该region下可用的线路
         */
        public CopyOnWriteArrayList<LineInfo> lines;

        public boolean isSelected;
        /**
         * 是否是第一条线路
         */
        public boolean isFirst;
        /**
         * 是否是最后一条线路
         */
        public boolean isLast;

        public Region(String name) {
            this.name = name;
        }

        public Region() {
        }

        /**
         * 获取auto的区域
         */
        public static Region getAutoRegion() {
            // The lines list starts empty, so the auto region holds no lines until something adds
            // them to this field.
            Region region = new Region();
            region.code = CODE_AUTO;
            region.name = getAutoName();
            region.regionId = REGION_ID_AUTO;
            region.lines = new CopyOnWriteArrayList<>();
            region.isFree = true;
            return region;
        }

        public static String getAutoName() {
            return e0.default_(R.string.main_location);
        }

        /**
         * auto 使用自身的线路，其余按 regionId 获取线路
         */
        private List<LineInfo> getRegionLines() {
            return isAuto() ? lines : b.else__2().throw_(regionId);
        }

        /**
         * 清空region的连接信息
         */
        public void resetResult() {
            // Passes each line of this region, in its current order, to b.else__2().new__2;
            // nothing is done when the o.for__2 check on the list fails.
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    b.else__2().new__2(regionLine);
                }
            }
        }

        /**
         * 判断是否是auto
         */
        public static boolean isRegionAuto(Region region) {
            // Stricter than isAuto: a region whose code is "Auto" but whose regionId is 7 makes
            // isAuto true and this method false, and a null region gives false.
            return region != null && region.isAuto() && region.regionId == -1;
        }

        /**
         * 获取可用的线路id
         */
        public List<Integer> getAvailableIds(String lineProtocol) {
            List<Integer> ids = new LinkedList<>();
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                sortLine(regionLines);
                for (LineInfo info : regionLines) {
                    // Null entries are skipped. When the protocol is "SSW", only lines that
                    // support websocket are considered; any other protocol, including null,
                    // accepts every line.
                    if (info != null && (!isWs(lineProtocol) || info.supportWs())) {
                        // A line counts as good only if it is available, its lost value is 0 or
                        // below, and TikAvailable does not record its id as bad. Ids are collected
                        // in sorted order.
                        if (info.isAvailable() && info.lost <= 0.0F && !TikAvailable.get().isBadLine(info.id)) {
                            LogUtils.d("good line is => " + info.toString());
                            ids.add(info.id);
                        } else {
                            LogUtils.i("ignore line " + info + " | isBad => " + TikAvailable.get().isBadLine(info.id));
                        }
                    }
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            // Caps the result at the first 10 ids in sorted order; for example, 14 good lines
            // yield the first 10. subList returns a view backed by the LinkedList, not a copy.
            if (ids.size() > 10) {
                LogUtils.i("sublist ==> ");
                ids = ids.subList(0, 10);
            }
            return ids;
        }

        /**
         * 获取不可用的线路id
         */
        public List<Integer> getUnAvailableIds(String lineProtocol) {
            // Applies the same null check, protocol filter and goodness test as getAvailableIds,
            // but keeps the lines that fail the test; this result is also capped at 10.
            List<Integer> ids = new LinkedList<>();
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                sortLine(regionLines);
                for (LineInfo info : regionLines) {
                    if (info != null && (!isWs(lineProtocol) || info.supportWs())) {
                        if (info.isAvailable() && info.lost <= 0.0F && !TikAvailable.get().isBadLine(info.id)) {
                            LogUtils.d("good line is => " + info.toString());
                        } else {
                            LogUtils.i("ignore line " + info + " | isBad => " + TikAvailable.get().isBadLine(info.id));
                            ids.add(info.id);
                        }
                    }
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            if (ids.size() > 10) {
                LogUtils.i("sublist ==> ");
                ids = ids.subList(0, 10);
            }
            return ids;
        }


        /**
         * 根据线路Id获取线路
         *
         * @param id 线路id
         */
        public LineInfo getLineById(int id) {
            // Linear search without sorting. It returns the first line whose id matches, or null
            // with a warning when none matches or the list check fails.
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.id == id) {
                        return regionLine;
                    }
                }
            }
            String ex = "getLineById but get null lineId => " + id;
            LogUtils.w(ex);
            return null;
        }

        /**
         * hasStreaming, hasNormal and hasGame each stop at the first line of their kind, and
         * return false when none matches or the list check fails.
         */
        public boolean hasStreaming() {
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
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
            if (o.for__2(regionLines)) {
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
            if (o.for__2(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.isGameLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public LineInfo getBestLine() {
            // Returns the head of the sorted list regardless of its availability, loss or bad-line
            // status, unlike getBestConnectLine, which filters.
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                // 先排序
                sortLine(regionLines);
                // 返回结果
                return regionLines.get(0);
            }
            return null;
        }

        /***
         * 获取最佳连接线路
         */
        public LineInfo getBestConnectLine(String lineProtocol) {
            // Walks the sorted list and returns the first line that passes the free, websocket and
            // bad-line filters. Availability and lost are not checked here, unlike in
            // getAvailableIds, and null is returned when every line is skipped.
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                sortLine(regionLines);
                for (LineInfo regionLine : regionLines) {
                    if (!i.for__2().while_() && !regionLine.isFree) { // 非vip 但房源不免费
                        LogUtils.i("getLine but not free");
                        continue;
                    }

                    if (isWs(lineProtocol) && !regionLine.supportWs()) { // 协议是ws 房源不支持
                        LogUtils.i("is websocket protocol and info not support ws line => " + regionLine.name);
                        continue;
                    }
                    if (TikAvailable.get().isBadLine(regionLine.id)) { // 如果是连接失败的那就跳过
                        LogUtils.i("is bad line => " + regionLine);
                        continue;
                    }
                    return regionLine;
                }
            }
            return null;
        }

        /**
         * 是否支持ws
         */
        public boolean supportWs() {
            // Returns true as soon as any single line supports websocket. A region can therefore
            // pass this check even when most of its lines would be skipped by the "SSW" filter in
            // the other methods.
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                for (LineInfo regionLine : regionLines) {
                    if (regionLine.supportWs()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /***
         * 线路排序
         */
        private void sortLine(List<LineInfo> regionLines) {
            // Sorts the caller's list in place with the LineInfo.a comparator. Any exception is
            // only logged, and callers carry on with the list in whatever order it then has.
            try {
                Collections.sort(regionLines, new LineInfo.a());
            } catch (Exception e) {
                LogUtils.w("Arrays sort error!!!! e => " + e);
            }
        }

        @Override
        public int getItemType() {
            // Regions report item type 1 against 0 for countries, so a list that holds both can
            // tell the rows apart.
            return 1;
        }

        public boolean isAuto() {
            return CODE_AUTO.equals(code);
        }

        public Map<Integer, UdpingResult> getUdpingResult() {
            // Maps each line id to its udping result, keeping only non-null lines with a positive
            // udpingPort and a non-null result. If two lines share an id, the later one's result
            // is kept. The list is not sorted here.
            Map<Integer, UdpingResult> udpingResultList = new HashMap<>();
            List<LineInfo> regionLines = getRegionLines();
            if (o.for__2(regionLines)) {
                for (LineInfo info : regionLines) {
                    if (info != null && info.udpingPort > 0 && info.getUdpingResult() != null) {
                        LogUtils.d("udpingResult line is => " + info.toString());
                        udpingResultList.put(info.id, info.getUdpingResult());
                    }
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }

            return udpingResultList;
        }

        public String toString() {
            return "Region{" +
                    "name='" + name + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", isFree=" + isFree +
                    '}';
        }

        /**
         * Equality rests on regionId alone, so two regions with different names or lines but the
         * same id compare equal.
         */
        public boolean equals(@n0 Object o1) {
            if (!(o1 instanceof Region)) {
                return false;
            }

            return regionId == ((Region) o1).regionId;
        }

        @Override
        public int compareTo(Region o) {
            // Orders the larger regionId first: comparing 5 with 3 gives -1, so 5 sorts ahead, and
            // a null argument also gives -1.
            if (o == null || regionId > o.regionId) {
                return -1;
            }
            return 1;
        }

        /**
         * 是否是websocket协议
         */
        private boolean isWs(String lineProtocol) {
            // Only the exact string "SSW" counts as websocket; a null protocol gives false.
            return "SSW".equals(lineProtocol);
        }

        @Override
        public Region clone() {
            // Object.clone makes a shallow copy, so the clone shares the same lines list and
            // changes to that list affect both. Null is returned only if the clone call throws.
            Region region = null;
            try {
                region = (Region) super.clone();
            } catch (CloneNotSupportedException e) {
                LogUtils.w("CloneNotSupportedException => " + e);
            }
            return region;
        }
    }
}
