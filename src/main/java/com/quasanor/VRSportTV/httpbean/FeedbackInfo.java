/*
 * Declares the fields of a feedback record (text, up to five picture paths, user id and creation
 * date) with no accessors.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 反馈信息
 */

public class FeedbackInfo {

    private int feedbackId;
    private String feedbackContent;
    private String picOne;
    private String picTwo;
    private String picThree;
    private String picFour;
    private String picFive;
    private String userId;
    private MyDate createDate;
}
