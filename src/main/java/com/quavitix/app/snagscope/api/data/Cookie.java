package com.quavitix.app.snagscope.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * One cookie of an access response. toString gives the "name=value" pair of a Cookie header.
 */
public class Cookie {

    @SerializedName(alternate = {"name"}, value = "Name")
    private String name;
    @SerializedName(alternate = {"value"}, value = "Value")
    private String value;

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
