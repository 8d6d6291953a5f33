/*
 * Describes one purchasable item. Public fields hold catalogue data such as prices, durations and
 * the store product id. Private fields hold locally set prices, the discount and display flags.
 * Every field has a getter and setter, and a public field read directly or through its accessor is
 * the same storage. Equality and hashing use only id, name, both prices, service_days and
 * ads_free_days, so two instances with the same catalogue values match even when their display
 * state differs.
 */
package com.melnovio.common.pay.entity;

import java.io.Serializable;

import model.ReportEntity;

public class GoodsInfo implements Serializable, ReportEntity {
    public int id;
    public String name;
    public String en_name;
    /**
     * Prices are doubles here, while OrderInfo keeps its prices as ints.
     */
    public double regular_price;
    public double present_price;
    public int sold_quantity;
    public String type;
    public String google_product_id;
    public String icon_url;
    public String description;
    public int service_days;
    public int ads_free_days;
    public int related_good_id;

    /**
     * The price text fields are stored as given; nothing here parses or formats them.
     */
    private String google_price;
    private String gp_price;
    private String exchange_price;
    private String exchange_src;
    private String price_currency_code;
    private int discount;
    private String local_price;
    /**
     * Selection state is left out of equals and hashCode, so toggling it does not change an item's
     * hash bucket or which list entry it equals.
     */
    private boolean isSelect = false;//是否被选中
    private double sub_price;

    /**
     * Also excluded from equality and hashing.
     */
    private boolean recommend;//是否推荐


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // instanceof rejects null and other types, and accepts subclasses of GoodsInfo.
        if (!(obj instanceof GoodsInfo)) return false;
        GoodsInfo that = (GoodsInfo) obj;
        if (this.id != that.id) return false;
        // Prices must match exactly as doubles; no tolerance is applied.
        if (this.regular_price != that.regular_price) return false;
        if (this.present_price != that.present_price) return false;
        if (this.service_days != that.service_days) return false;
        if (this.ads_free_days != that.ads_free_days) return false;
        // A null name equals only another null name.
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Worked example: id 5, null name, prices 9.99 and 4.99, 30 service days and 0 ads-free
        // days step through 5, 155, 4814, 149238, 4626408 and finally 143418648.
        int result = id;
        // A null name contributes 0.
        result = 31 * result + (int)(name != null ? name.hashCode() : 0);
        // Adding a double price makes the sum a double, and the cast back to int drops the
        // fraction; a sum beyond int range is clamped to Integer.MAX_VALUE or MIN_VALUE rather
        // than wrapping.
        result = (int) (31 * result + regular_price);
        result = (int) (31 * result + present_price);
        result = 31 * result + service_days;
        result = 31 * result + ads_free_days;
        return result;
    }


    public int getAds_free_days() {
        return ads_free_days;
    }

    public String getDescription() {
        return description;
    }

    public int getDiscount() {
        return discount;
    }

    public String getEn_name() {
        return en_name;
    }

    public String getExchange_price() {
        return exchange_price;
    }

    public String getExchange_src() {
        return exchange_src;
    }

    public String getGoogle_price() {
        return google_price;
    }

    public String getGoogle_product_id() {
        return google_product_id;
    }

    public String getGp_price() {
        return gp_price;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public int getId() {
        return id;
    }

    public String getLocal_price() {
        return local_price;
    }

    public String getName() {
        return name;
    }

    public double getPresent_price() {
        return present_price;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public double getRegular_price() {
        return regular_price;
    }

    public int getRelated_good_id() {
        return related_good_id;
    }

    public int getService_days() {
        return service_days;
    }

    public int getSold_quantity() {
        return sold_quantity;
    }

    public double getSub_price() {
        return sub_price;
    }

    public String getType() {
        return type;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setAds_free_days(int ads_free_days) {
        this.ads_free_days = ads_free_days;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setEn_name(String en_name) {
        this.en_name = en_name;
    }

    public void setExchange_price(String exchange_price) {
        this.exchange_price = exchange_price;
    }

    public void setExchange_src(String exchange_src) {
        this.exchange_src = exchange_src;
    }

    public void setGoogle_price(String google_price) {
        this.google_price = google_price;
    }

    public void setGoogle_product_id(String google_product_id) {
        this.google_product_id = google_product_id;
    }

    public void setGp_price(String gp_price) {
        this.gp_price = gp_price;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocal_price(String local_price) {
        this.local_price = local_price;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPresent_price(double present_price) {
        this.present_price = present_price;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public void setRegular_price(double regular_price) {
        this.regular_price = regular_price;
    }

    public void setRelated_good_id(int related_good_id) {
        this.related_good_id = related_good_id;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setService_days(int service_days) {
        this.service_days = service_days;
    }

    public void setSold_quantity(int sold_quantity) {
        this.sold_quantity = sold_quantity;
    }

    public void setSub_price(double sub_price) {
        this.sub_price = sub_price;
    }

    public void setType(String type) {
        this.type = type;
    }
}
