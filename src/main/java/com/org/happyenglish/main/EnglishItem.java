/*
 * Holds one lesson: its period number, English and Chinese text, date string and an int favourite
 * flag, each with a getter and a setter. Its natural order looks at period alone, so two lessons
 * with the same period count as equal.
 */
package com.org.happyenglish.main;

import java.io.Serializable;

/**
 * One lesson ("period"). Serializable, as it travels in the "playlist" extra; ordered by period,
 * as MainActivity.ts is a TreeSet.
 */
public class EnglishItem implements Serializable, Comparable<EnglishItem> {
    private int period;
    private String english;
    private String chinese;
    private String date;
    private int favorite;

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getChinese() {
        return chinese;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int isFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    @Override
    public int compareTo(EnglishItem another) {
        // Uses comparisons, not subtraction, so extreme periods cannot overflow. Period 3 against
        // 4 gives -1 and 4 against 4 gives 0, so a sorted set keeps only one lesson per period.
        return period < another.period ? -1 : (period == another.period ? 0 : 1);
    }
}
