/*
 * Holds one decoded glucose measurement context record as plain mutable values.
 * GlucoseMeasurementContextParser.parse creates an empty instance and sets only the groups whose
 * flag bits are set, so absent groups keep null strings or zero ints. toString renders the current
 * values as JSON through fastjson.
 */
package com.bririvo.plugins.bluetooth_roche;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

public class GlucoseMeasurementContext {
    // flags
    private String carbohydrateType;
    private String carbohydrate;

    /**
     * Label for the raw code kept in meal; any code other than 1 to 5 gives the not-measured text.
     */
    private String mealText;
    private int meal;

    /**
     * Both are labels taken from one byte: tester from the low nibble, health from the high
     * nibble.
     */
    private String tester;
    private String health;

    /**
     * Raw values copied unchanged, duration from a uint16 and intensity from a uint8.
     */
    private int exerciseDuration;
    private int exerciseIntensity;

    private String medication;
    private String medicationQuantity;
    /**
     * Set to "kg" or "l" from flag bit 5, only when medication is present.
     */
    private String medicationUnit;

    /**
     * Two-place string, null when absent or a special SFLOAT value.
     */
    private String hbA1c;

    // sequence number
    private int id;

    public GlucoseMeasurementContext() {
    }

    public String getCarbohydrate() {
        return carbohydrate;
    }

    public String getCarbohydrateType() {
        return carbohydrateType;
    }

    public int getExerciseDuration() {
        return exerciseDuration;
    }

    public int getExerciseIntensity() {
        return exerciseIntensity;
    }

    public String getHbA1c() {
        return hbA1c;
    }

    public String getHealth() {
        return health;
    }

    public int getId() {
        return id;
    }

    public int getMeal() {
        return meal;
    }

    public String getMealText() {
        return mealText;
    }

    public String getMedication() {
        return medication;
    }

    public String getMedicationQuantity() {
        return medicationQuantity;
    }

    public String getMedicationUnit() {
        return medicationUnit;
    }

    public String getTester() {
        return tester;
    }

    public void setCarbohydrate(String carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public void setCarbohydrateType(String carbohydrateType) {
        this.carbohydrateType = carbohydrateType;
    }

    public void setExerciseDuration(int exerciseDuration) {
        this.exerciseDuration = exerciseDuration;
    }

    public void setExerciseIntensity(int exerciseIntensity) {
        this.exerciseIntensity = exerciseIntensity;
    }

    public void setHbA1c(String hbA1c) {
        this.hbA1c = hbA1c;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMeal(int meal) {
        this.meal = meal;
    }

    public void setMealText(String mealText) {
        this.mealText = mealText;
    }

    public void setMedication(String medication) {
        this.medication = medication;
    }

    public void setMedicationQuantity(String medicationQuantity) {
        this.medicationQuantity = medicationQuantity;
    }

    public void setMedicationUnit(String medicationUnit) {
        this.medicationUnit = medicationUnit;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

    @Override
    public @NonNull
    String toString() {
        // fastjson serializes through the public getters.
        return JSON.toJSONString(this);
    }
}
