/*
 * Jackson-mapped invitation record whose public fields match the JSON keys. Subtitle, venue and
 * title are typed Object, so any JSON shape is accepted for them, and the two date fields are
 * nullable Longs.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Invitation implements Serializable {
    @JsonProperty("subtitle")
    public Object subtitle;
    @JsonProperty("venue")
    public Object venue;
    @JsonProperty("end_date")
    public Long endDate;
    @JsonProperty("title")
    public Object title;
    @JsonProperty("node_url")
    public String nodeUrl;
    @JsonProperty("name")
    public String name;
    @JsonProperty("actcode")
    public String actcode;
    @JsonProperty("pid")
    public String pid;
    @JsonProperty("eid")
    public String eid;
    @JsonProperty("start_date")
    public Long startDate;
}
