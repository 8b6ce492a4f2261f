/*
 * Holds one feed post: text, location, a video and up to nine picture slots, the publish date,
 * author details, like and comment counts, and distance. It has getters only, with no setters or
 * constructor. Two getters transform data: the content is stripped of HTML markup and the publish
 * date is formatted through MyDate.
 */
package com.quasanor.VRSportTV.httpbean;

import android.text.Html;
import android.text.Spanned;

/**
 * 动态接收实体类
 */

public class Dynamic {

    private int messageId;
    private String messageContent;
    private String messageLatitude;
    private String messageLongitude;
    private String messageVideo;
    private String messagePicOne;
    private String messagePicTwo;
    private String messagePicThree;
    private String messagePicFour;
    private String messagePicFive;
    private String messagePicSix;
    private String messagePicSeven;
    private String messagePicEight;
    private String messagePicNine;
    private MyDate publishedTime;
    private String userId;
    private String userLogo;
    private String userNickName;
    private int clickLikeNum;
    private int commentNum;
    private String distance;

    public int getClickLikeNum() {
        return clickLikeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public String getDistance() {
        return distance;
    }

    public String getMessageContent() {
        // Html.fromHtml parses the markup and toString keeps only the text, so tags are dropped
        // and entities decoded. For example, <b>Hi</b> &amp; bye becomes Hi & bye.
        Spanned spanned = Html.fromHtml(messageContent);
        return spanned.toString();
    }

    public int getMessageId() {
        return messageId;
    }

    public String getMessageLatitude() {
        return messageLatitude;
    }

    public String getMessageLongitude() {
        return messageLongitude;
    }

    public String getMessagePicEight() {
        return messagePicEight;
    }

    public String getMessagePicFive() {
        return messagePicFive;
    }

    public String getMessagePicFour() {
        return messagePicFour;
    }

    public String getMessagePicNine() {
        return messagePicNine;
    }

    public String getMessagePicOne() {
        return messagePicOne;
    }

    public String getMessagePicSeven() {
        return messagePicSeven;
    }

    public String getMessagePicSix() {
        return messagePicSix;
    }

    public String getMessagePicThree() {
        return messagePicThree;
    }

    public String getMessagePicTwo() {
        return messagePicTwo;
    }

    public String getMessageVideo() {
        return messageVideo;
    }

    public String getPublishedTime() {
        // Throws NullPointerException when no publish date is set; unlike Comment and
        // ClickLikeInfo there is no fallback string.
        return publishedTime.getStandardDateAndTime();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        // Returned as stored, without the server prefix that Comment and ClickLikeInfo add.
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }
}
