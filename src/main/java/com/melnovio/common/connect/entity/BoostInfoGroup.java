/*
 * Groups BoostInfo entries under a fixed key, together with display names, a tag set, an optional
 * host map and an enabled flag. The getters return the internal collections themselves, so callers
 * who change them change the group. isLocked, isBypassed and isAutoSelect always return false.
 */
package com.melnovio.common.connect.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoostInfoGroup {

    private final List<BoostInfo> infos;

    private final List<String> names;

    /**
     * HashSet, so a repeated tag is stored once and insertion order is lost.
     */
    private final Set<String> tags;

    private final String key;

    /**
     * Stays null until setHosts is called, which is why getHosts is marked Nullable.
     */
    private Map<String, List<String>> hosts;

    private boolean enabled;

    public BoostInfoGroup(String key) {
        this.infos = new ArrayList<>();
        this.names = new ArrayList<>();
        this.tags = new HashSet<>();
        this.key = key;
    }

    /**
     * Returns the first non-null entry in insertion order. It returns null when the list is empty
     * or every entry is null.
     */
    @Nullable
    public BoostInfo getFirstBoostInfo() {
        if (infos.isEmpty()) {
            return null;
        }
        BoostInfo boostInfo = null;
        for (BoostInfo bi : infos) {
            if (null != bi) {
                boostInfo = bi;
                break;
            }
        }
        return boostInfo;
    }

    /**
     * The separator is appended literally before each name, then the leading copy is removed. For
     * example, names [a, b] with ", " give ", a, b", then "a, b". With no names the builder stays
     * empty and the result is "".
     */
    public String joinWith(String regex) {
        StringBuilder builder = new StringBuilder();
        for (String name : getNames()) {
            builder.append(regex);
            builder.append(name);
        }
        if (builder.length() >= regex.length()) {
            builder.delete(0, regex.length());
        }
        return builder.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }


    @NonNull
    public Set<String> getTags() {
        return tags;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isBypassed() {
        return false;
    }

    public boolean isAutoSelect() {
        return false;
    }

    public void addName(String name) {
        names.add(name);
    }

    @Nullable
    public Map<String, List<String>> getHosts() {
        return hosts;
    }

    public void addInfo(BoostInfo boostInfo) {
        infos.add(boostInfo);
    }

    public Collection<BoostInfo> getInfos() {
        return infos;
    }

    public void addTags(@NonNull Collection<String> tags) {
        this.tags.addAll(tags);
    }

    public List<String> getNames() {
        return names;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public String getKey() {
        return key;
    }

    public void setHosts(Map<String, List<String>> multiHosts) {
        this.hosts = multiHosts;
    }
}
