/*
 * Carries one glucose record as plain properties that are filled in through the setters and read
 * back through the getters. fastjson builds both toString() and, through EventResult, the map Dart
 * receives from the getters, so each getter name becomes a key on the Dart side.
 */
package com.bririvo.plugins.bluetooth_roche;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

/**
 * Holds one decoded glucose measurement record. A field whose flag bit was clear stays null, 0 or
 * false.
 */
public class GlucoseMeasurement {
    // sequence number
    private int id;

    /**
     * Base time plus the time offset, as "yyyy-MM-dd HH:mm:ss".
     */
    private String creationTime;

    /**
     * Concentration in mmol/l as a decimal string with exactly two places, e.g. "5.56"; unset when
     * the meter sent a special value.
     */
    private String glucose;

    /**
     * Raw sample type and location (0-15 each). typeText and locationText hold their labels.
     */
    private int type;
    /**
     * Label text for type; the tests expect type 1 to read "毛细血管全血" and location 1 to read "指尖".
     */
    private String typeText;
    private int location;
    private String locationText;

    /**
     * Raw sensor status annunciation bits. statusText holds their labels.
     */
    private int status;
    /**
     * With status 0 the tests expect statusText to be null.
     */
    private String statusText;

    /**
     * Whether a context record follows this measurement.
     */
    private boolean hasContext;

    public GlucoseMeasurement() {
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getGlucose() {
        return glucose;
    }

    public int getId() {
        return id;
    }

    public int getLocation() {
        return location;
    }

    public String getLocationText() {
        return locationText;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getType() {
        return type;
    }

    public String getTypeText() {
        return typeText;
    }

    /**
     * fastjson drops the is prefix of a boolean getter, so this property reaches JSON and Dart as
     * "hasContext", the key the tests read.
     */
    public boolean isHasContext() {
        return hasContext;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setGlucose(String glucose) {
        this.glucose = glucose;
    }

    public void setHasContext(boolean hasContext) {
        this.hasContext = hasContext;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    @Override
    public @NonNull
    String toString() {
        // Goes through the same getters as EventResult's conversion, so the log text shows the
        // keys Dart gets; renaming a getter changes both.
        return JSON.toJSONString(this);
    }
}
