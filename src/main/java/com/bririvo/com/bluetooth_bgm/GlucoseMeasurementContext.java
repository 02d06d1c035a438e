/*
 * Holds the fields of one glucose measurement context record as plain getter and setter pairs with
 * no checks, and renders the whole object as JSON through fastjson in toString.
 */
package com.bririvo.com.bluetooth_bgm;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

public class GlucoseMeasurementContext {

    public int getExerciseDuration() {
        return exerciseDuration;
    }

    public void setExerciseDuration(final int exerciseDuration) {
        this.exerciseDuration = exerciseDuration;
    }
    /**
     * The int fields default to 0, so an unset duration or intensity cannot be told apart from a
     * real zero.
     */
    private int exerciseDuration;

    public int getExerciseIntensity() {
        return exerciseIntensity;
    }

    public void setExerciseIntensity(final int exerciseIntensity) {
        this.exerciseIntensity = exerciseIntensity;
    }
    private int exerciseIntensity;

    public String getCarbohydrate() {
        return carbohydrate;
    }

    public void setCarbohydrate(final String carbohydrate) {
        this.carbohydrate = carbohydrate;
    }
    private String carbohydrate;

    public String getHbA1c() {
        return hbA1c;
    }

    /**
     * The parameter name differs in case, but the value is stored in hbA1c, so getHbA1c returns
     * it.
     */
    public void setHbA1c(final String HbA1c) {
        this.hbA1c = HbA1c;
    }
    private String hbA1c;

    public String getTester() {
        return tester;
    }

    public void setTester(final String tester) {
        this.tester = tester;
    }
    private String tester;

    public String getHealth() {
        return health;
    }

    public void setHealth(final String health) {
        this.health = health;
    }
    private String health;

    public String getMedication() {
        return medication;
    }

    public void setMedication(final String medication) {
        this.medication = medication;
    }

    private String medication;

    public int getMeal() {
        return meal;
    }

    public void setMeal(final int meal) {
        this.meal = meal;
    }

    private int meal;

    /**
     * Kept apart from the int meal; the two are set independently and nothing here keeps them in
     * step.
     */
    private String mealText;

    /**
     * @return mealText String
     */
    public String getMealText() {
        return mealText;
    }

    /**
     * @param mealText String
     */
    public void setMealText(final String mealText) {
        this.mealText = mealText;
    }

    private String medicationUnit;

    /**
         * @return medicationUnit String
         */
        public String getMedicationUnit() {
            return medicationUnit;
        }

        /**
         * @param medicationUnit String
         */
        public void setMedicationUnit(final String medicationUnit) {
            this.medicationUnit = medicationUnit;
        }

        private String carbohydrateType;
        public String getCarbohydrateType() {
            return carbohydrateType;
        }

        public void setCarbohydrateType(final String carbohydrateType) {
            this.carbohydrateType = carbohydrateType;
        }

        private int id;

        public int getId() {
            return id;
        }

        public void setId(final int id) {
            this.id = id;
        }

    private String medicationQuantity;
    public String getMedicationQuantity() {
        return medicationQuantity;
    }

    public void setMedicationQuantity(final String medicationQuantity) {
        this.medicationQuantity = medicationQuantity;
    }
        /**
         * fastjson serialises through the public getters, so every field with a getter appears;
         * unset strings are null and are left out by fastjson's default settings, while unset ints
         * show as 0.
         */
        @Override
        @NonNull
        public String toString() {
            return JSON.toJSONString(this);
        }
    }
