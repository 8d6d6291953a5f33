/*
 * Replaces Activity references inside the Google Play Billing objects that GoogleBillingUtil keeps
 * in static fields with the application context. It finds each field by its declared type, not its
 * name. fixBillingContext uses findFirstFieldOfType for the builder, the builder's Context and the
 * client, and listFieldsOfType for every Context field on the client's runtime class. A field is
 * swapped only when it holds the very Activity passed in, so any other context stays untouched.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.content.Context;

import com.tordevio.billingclient.util.GoogleBillingUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BillingContextFixer {

    /**
     * Matches only fields declared directly on clazz whose type equals fieldType exactly, so
     * inherited fields and fields typed as a subclass such as Activity are not returned; if an
     * error occurs, the fields gathered so far are returned.
     */
    public static List<Field> listFieldsOfType(Class<?> clazz, Class<?> fieldType) {
        List<Field> fields = new ArrayList<>();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == fieldType) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fields;
    }

    // Swaps Activity references held by the billing objects for the application context
    public static void fixBillingContext(Activity activity) {
        Field mHelperField = findFirstFieldOfType(GoogleBillingUtil.class, com.android.billingclient.api.BillingClient.Builder.class);
        if (mHelperField == null) {
            return;
        }

        try {
            // get(null) reads the field as a static value; a null builder means there is nothing
            // to patch yet.
            com.android.billingclient.api.BillingClient.Builder builder = (com.android.billingclient.api.BillingClient.Builder) mHelperField.get(null);
            if (builder == null) {
                return;
            }
            Context applicationContext = activity.getApplicationContext();
            Field mContext = findFirstFieldOfType(com.android.billingclient.api.BillingClient.Builder.class, Context.class);
            // Identity comparison, so a builder already holding the application context or a
            // different Activity is left as it is.
            if (mContext != null && mContext.get(builder) == activity) {
                mContext.set(builder, applicationContext);
            }
            Field mClientField = findFirstFieldOfType(GoogleBillingUtil.class, com.android.billingclient.api.BillingClient.class);
            if (mClientField == null) {
                return;
            }
            com.android.billingclient.api.BillingClient mClient = (com.android.billingclient.api.BillingClient) mClientField.get(null);
            if (mClient == null) {
                return;
            }
            // Uses the client's runtime class, which can be an implementation subclass, so only
            // the Context fields declared on that class are scanned.
            List<Field> contextFields = listFieldsOfType(mClient.getClass(), Context.class);
            if (contextFields.isEmpty()) {
                return;
            }
            for (Field field : contextFields) {
                if (field.get(mClient) == activity) {
                    field.set(mClient, applicationContext);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the first match in getDeclaredFields order, which reflection does not define, so
     * with several fields of one type the pick is not fixed; returns null when nothing matches or
     * the lookup throws.
     */
    public static Field findFirstFieldOfType(Class<?> clazz, Class<?> fieldType) {
        try {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == fieldType) {
                    field.setAccessible(true);
                    return field;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
