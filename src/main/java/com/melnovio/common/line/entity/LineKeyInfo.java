/*
 * Key data for a line. isExp is true once the current Unix time in seconds is greater than exp.
 */
package com.melnovio.common.line.entity;

import model.ReportEntity;

import java.io.Serializable;
import java.util.Date;

public class LineKeyInfo implements Serializable, ReportEntity {

    public Long exp;
    public String pub_key;
    public String secret;

    public boolean isExp() {
        int now = (int) (new Date().getTime() / 1000);

        return now > exp;
    }
}
