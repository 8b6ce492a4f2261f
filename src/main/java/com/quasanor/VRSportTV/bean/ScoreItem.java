/*
 * A score entry with a label and an avatar URL. It sorts by score through the raw Comparable
 * interface, so Collections.sort puts a list of items in ascending order.
 */
package com.quasanor.VRSportTV.bean;

public class ScoreItem implements Comparable {
    private float score;
    private String label;
    private String headUrl;

    public int compareScore(ScoreItem another) {
        // Three-way compare on floats; if either score is NaN, both tests fail and the items count
        // as equal.
        if (score > another.score) {
            return 1;
        } else if (score < another.score) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getScoreText() {
        return String.valueOf(score);
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    @Override
    public int compareTo(Object another) {
        // Raw Comparable: anything other than a ScoreItem throws ClassCastException, and null
        // throws NullPointerException in compareScore.
        return compareScore((ScoreItem) another);
    }
}
