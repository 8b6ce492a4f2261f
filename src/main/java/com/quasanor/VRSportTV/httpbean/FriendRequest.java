/*
 * Holds a friend request between an inviting and an invited user, with the request date and a
 * nickname and logo; getTime formats the date through MyDate.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 好友请求实体类
 */

public class FriendRequest {

    private String inviteUser;
    private String invitedUser;
    private MyDate inviteDate;
    private String userNickName;
    private String userLogo;

    public String getInviteUser() {
        return inviteUser;
    }

    public String getInvitedUser() {
        return invitedUser;
    }

    public String getTime(){
        // Throws NullPointerException when the request date is missing.
        return inviteDate.getStandardDateAndTime();
    }
    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }
}
