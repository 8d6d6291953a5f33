/*
 * Holds the result of an upload as a domain string and a list of path strings, read through
 * getDomain and getPaths. It has no logic and does not join the domain to the paths.
 */
package com.melnovio.common.ticket.entity;

import java.util.List;

import model.ReportEntity;

public class TicketUploadFile implements ReportEntity {

    private String domain;

    public List<String> getPaths() {
        return paths;
    }

    private List<String> paths;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
