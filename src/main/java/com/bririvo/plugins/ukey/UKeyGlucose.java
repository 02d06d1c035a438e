/*
 * Holds one glucose reading: a formatted time, the value as a string, a meal code, and its seq and
 * total counts. Its setters convert the raw fields.
 */
package com.bririvo.plugins.ukey;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UKeyGlucose {
    private String creationTime;
    private String glucose;
    private int meal;
    private int seq;
    private int total;

    public String getCreationTime() {
        return creationTime;
    }
    public String getGlucose() {
        return glucose;
    }
    public int getMeal() {
        return meal;
    }
    public int getSeq() {
        return seq;
    }
    public int getTotal() {
        return total;
    }

    /**
     * The year is an offset from 2000 and the month is 1-based, shifted to Calendar's 0-based
     * month. Seconds always print as 00, so (23, 5, 7, 9, 30) gives "2023-05-07 09:30:00".
     */
    public void setCreationTime(int year,int month,int day,int hour,int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000+year, month - 1, day, hour, minute);
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.CHINA);
        this.creationTime = ft.format(calendar.getTime());
    }
    public void setGlucose(String glucose) {
        this.glucose = glucose;
    }
    public void setMeal(char meal) {
        // 'A' (65) maps to 2, 'B' (66) maps to 1, and any other char maps to 0.
        switch (meal){
            case 65:
                this.meal = 2;
                break;
            case 66:
                this.meal = 1;
                break;
            default:
                this.meal = 0;
                break;
        }
    }
    public void setSeq(int seq) {
        this.seq = seq;
    }
    public void setTotal(int total) {
        this.total = total;
    }
}
