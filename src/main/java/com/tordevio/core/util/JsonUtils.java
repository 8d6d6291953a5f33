/*
 * Wraps one shared Gson instance for converting between objects, JSON strings and Gson trees. The
 * instance writes NaN and infinite floats instead of rejecting them.
 */
package com.tordevio.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Json 工具类
 */
public class JsonUtils {

    private static Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * 转换成json字符串
     */
    public static String toJson(Object object) {
        // An org.json JSONObject is rendered by its own toString, and every other object goes
        // through Gson.
        return object instanceof JSONObject ? object.toString() : gson.toJson(object);
    }

    public static JsonElement toJsonTree(Object object) {
        return gson.toJsonTree(object);
    }

    /**
     * jsonElement 转成实体对象
     */
    public static <T> T fromJsonElement(JsonElement jsonElement, Class<T> modelClass) {
        return gson.fromJson(jsonElement, modelClass);
    }

    public static <T> T fromJsonType(String json, Type jsonType) {
        return gson.fromJson(json, jsonType);
    }

    public static <T> T fromJsonString(String json, Class<T> modelClass) {
        return gson.fromJson(json, modelClass);
    }

    public static JsonObject toJsonObject(Object object) {
        // getAsJsonObject throws IllegalStateException when the tree is not a JSON object, for
        // example when the argument is a String or a List.
        return gson.toJsonTree(object).getAsJsonObject();
    }

}
