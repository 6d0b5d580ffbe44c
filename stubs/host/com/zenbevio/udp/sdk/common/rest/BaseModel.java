// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A model whose text form is its fields as a JSON object; fromJsonObject builds one back.
 */
public class BaseModel {

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    json.put(field.getName(), field.get(this));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static BaseModel fromJsonObject(Class<? extends BaseModel> type, JSONObject json) throws JSONException {
        try {
            BaseModel model = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !json.isNull(field.getName())) {
                    field.setAccessible(true);
                    field.set(model, json.get(field.getName()));
                }
            }
            return model;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new JSONException(e.toString());
        }
    }
}
