/*
 * Stores one reward record with id, custom data, time, granted seconds, type and an int success
 * flag, exposed through getters and setters; the fields are package-private, so classes in this
 * package can also read them directly.
 */
package com.melnovio.common.ad.entity;

import model.ReportEntity;

public class RewardRecordInfo implements ReportEntity {

    int rewardType;
    int rewardSeconds;
    long rewardTime;
    String customData;
    Long id;

    int rewardSucceed;

    /**
     * The long and Long overloads store the same fields; a primitive long argument selects this
     * one, while a Long variable or a null id selects the next, which is the only one that accepts
     * null.
     */
    public RewardRecordInfo(long id, String customData, long rewardTime,
            int rewardSeconds, int rewardType, int rewardSucceed) {
        this.id = id;
        this.customData = customData;
        this.rewardTime = rewardTime;
        this.rewardSeconds = rewardSeconds;
        this.rewardType = rewardType;
        this.rewardSucceed = rewardSucceed;
    }

    public RewardRecordInfo(Long id, String customData, long rewardTime,
            int rewardSeconds, int rewardType, int rewardSucceed) {
        this.id = id;
        this.customData = customData;
        this.rewardTime = rewardTime;
        this.rewardSeconds = rewardSeconds;
        this.rewardType = rewardType;
        this.rewardSucceed = rewardSucceed;
    }

    /**
     * Leaves id and customData null and every number 0 until the setters fill them.
     */
    public RewardRecordInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public long getRewardTime() {
        return rewardTime;
    }

    public void setRewardTime(long rewardTime) {
        this.rewardTime = rewardTime;
    }

    public int getRewardSeconds() {
        return rewardSeconds;
    }

    public void setRewardSeconds(int rewardSeconds) {
        this.rewardSeconds = rewardSeconds;
    }

    public int getRewardType() {
        return rewardType;
    }

    public void setRewardType(int rewardType) {
        this.rewardType = rewardType;
    }

    public int getRewardSucceed() {
        return rewardSucceed;
    }

    public void setRewardSucceed(int rewardSucceed) {
        this.rewardSucceed = rewardSucceed;
    }
}
