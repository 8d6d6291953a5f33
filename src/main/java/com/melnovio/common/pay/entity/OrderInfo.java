/*
 * Describes one order: ids of the order, user, goods and charge, price, amount and quantity as
 * ints, state, order number and creation time as text, and the nested GoodsInfo. Most fields are
 * public and also have getters and setters over the same storage. created_at_time is private and
 * reachable only through its accessors.
 */
package com.melnovio.common.pay.entity;

import java.io.Serializable;

import model.ReportEntity;

/**
 * The nested goods field has a Serializable type, so an order together with its GoodsInfo can be
 * written by Java serialization.
 */
public class OrderInfo implements Serializable, ReportEntity {
    public int id;
    /**
     * Prices and amounts are ints here, while GoodsInfo keeps prices as doubles, so copying
     * between them needs an explicit conversion.
     */
    public int unit_price;
    public String state;
    public int user_id;
    public int amount;
    public int goods_id;
    public String goods_name;
    public int quantity;
    public String created_at;
    public int charge_id;
    public String order_no;
    public String nickname;
    /**
     * A numeric creation time kept beside the created_at text; nothing here keeps the two in step.
     */
    private long created_at_time;

    public GoodsInfo goods;

    public int getAmount() {
        return amount;
    }

    public int getCharge_id() {
        return charge_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public long getCreated_at_time() {
        return created_at_time;
    }

    public GoodsInfo getGoods() {
        return goods;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOrder_no() {
        return order_no;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getState() {
        return state;
    }

    public int getUnit_price() {
        return unit_price;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCharge_id(int charge_id) {
        this.charge_id = charge_id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCreated_at_time(long created_at_time) {
        this.created_at_time = created_at_time;
    }

    public void setGoods(GoodsInfo goods) {
        this.goods = goods;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUnit_price(int unit_price) {
        this.unit_price = unit_price;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
