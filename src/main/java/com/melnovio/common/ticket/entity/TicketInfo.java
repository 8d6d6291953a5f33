/*
 * Holds the fields of one support ticket: its id, title and numeric status; the package, app
 * version, device and channel it came from; a contact email and user id; attached image strings; a
 * creation time; and a new-reply flag. The conversation itself is the notes list of Note objects,
 * each carrying its own images and sender flag. It is a plain bean of getter and setter pairs with
 * no logic, so any meaning of the status values lives with the code that reads them.
 */
package com.melnovio.common.ticket.entity;

import java.util.List;

import model.ReportEntity;

public class TicketInfo implements ReportEntity {

    private int id;
    private String title;
    private int status;
    private String package_name;
    private String email;
    private List<String> images;
    private int created_time;
    /**
     * Null until set. getNotes returns this same list, not a copy, so changes made through it show
     * up in this ticket.
     */
    private List<Note> notes;
    private String app_version;
    private String device;
    private boolean new_reply;
    private String channel;
    private int user_id;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public boolean isNew_reply() {
        return new_reply;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public String getApp_version() {
        return app_version;
    }

    public int getCreated_time() {
        return created_time;
    }

    public String getDevice() {
        return device;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getImages() {
        return images;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getChannel() {
        return channel;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setNew_reply(boolean new_reply) {
        this.new_reply = new_reply;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setCreated_time(int created_time) {
        this.created_time = created_time;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

}
