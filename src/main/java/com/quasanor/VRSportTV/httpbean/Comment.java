/*
 * Holds one comment on a message: author id, nickname and logo path, text, distance and a server
 * date. getTime formats the date when present and caches it in the time string; otherwise it
 * returns the stored string.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 评论
 */

public class Comment {

    private int commentId;
    private int messageId;
    private String userId;
    private String userLogo;
    private String userNickName;
    private String content;
    private MyDate commentsTime;
    private String time;
    private String distance;

    public String getTime() {
        // A set date always wins and overwrites time, so setTime only matters while commentsTime
        // is null.
        if(commentsTime==null){
            return time;
        }else{
            time=commentsTime.getStandardDateAndTime();
            return time;
        }
    }

    public void setTime(String time) {
        this.time = time;
    }

    public MyDate getCommentsTime() {
        return commentsTime;
    }

    public String getContent() {
        return content;
    }

    public String getDistance() {
        return distance;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        // The relative logo path is appended to the fixed server base, so a null path gives a
        // string ending in null.
        return "http://www.api-host.example/vrbicycle"+userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setCommentsTime(MyDate commentsTime) {
        this.commentsTime = commentsTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }
}
