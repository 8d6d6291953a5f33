/*
 * Holds one message in a ticket's conversation: an id, text content, a list of image strings, a
 * creation time and a flag for whether it came from the official side. As a MultiItemEntity, it
 * lets a multi-type list adapter pick a row layout from getItemType.
 */
package com.melnovio.common.ticket.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

import model.ReportEntity;

public class Note implements ReportEntity, MultiItemEntity {

    private int id;
    private String content;
    private List<String> images;
    private long created_time;
    private boolean from_official;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public boolean isFrom_official() {
        return from_official;
    }

    public long getCreated_time() {
        return created_time;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public void setFrom_official(boolean from_official) {
        this.from_official = from_official;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Maps from_official to the view type, so a list can give the two sides different layouts: 1
     * for official notes, 0 for all others.
     */
    @Override
    public int getItemType() {
        return from_official ? 1 : 0;
    }
}
