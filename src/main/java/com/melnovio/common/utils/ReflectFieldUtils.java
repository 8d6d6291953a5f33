/*
 * Finds the fields declared directly on a class whose declared type is exactly a given type and
 * makes each one accessible for reflective reads and writes. listFieldsOfType and
 * collectFieldsOfType return every match. findFirstFieldOfType returns only the first in
 * getDeclaredFields order, which reflection leaves unspecified. Errors are printed, and the
 * methods return the matches found so far, or null.
 */
package com.melnovio.common.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ReflectFieldUtils {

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


    /**
     * Returns null both when no field matches and when the lookup throws, so a caller cannot tell
     * the two cases apart.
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

    public static List<Field> collectFieldsOfType(Class<?> clazz, Class<?> targetType) {
        List<Field> result = new ArrayList<>();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == targetType) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }
}
