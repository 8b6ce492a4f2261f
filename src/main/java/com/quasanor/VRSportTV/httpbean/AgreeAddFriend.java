/*
 * Carries two read-only string ids, a friend id and a user id; no setter or constructor assigns
 * them.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 同意添加好友的数据
 */
public class AgreeAddFriend {
    private  String friendId;
    private String userId;

    public String getFriendId() {
        return friendId;
    }

    public String getUserId() {
        return userId;
    }
}
