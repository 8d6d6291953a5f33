/*
 * Holds five link strings for the account center, password reset, payment, signup and email
 * verification, each private with a getter and setter and null until set.
 */
package com.melnovio.common.pay.entity;

import model.ReportEntity;

/**
 * Unlike GoodsInfo it does not implement Serializable, so Java serialization rejects a non-null
 * field of this type.
 */
public class LinkInfo implements ReportEntity {
    private String account_center;
    private String forget_password;

    private String payment;
    private String signup;
    private String verify_email;

    public String getAccount_center() {
        return account_center;
    }

    public String getForget_password() {
        return forget_password;
    }

    public String getPayment() {
        return payment;
    }

    public String getSignup() {
        return signup;
    }

    public String getVerify_email() {
        return verify_email;
    }

    public void setAccount_center(String account_center) {
        this.account_center = account_center;
    }

    public void setForget_password(String forget_password) {
        this.forget_password = forget_password;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setSignup(String signup) {
        this.signup = signup;
    }

    public void setVerify_email(String verify_email) {
        this.verify_email = verify_email;
    }
}
