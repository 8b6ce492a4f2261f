/*
 * Read-only ranking entry holding a user's name, logo and a float cycling distance, with no way to
 * set them in this class.
 */
package com.quasanor.VRSportTV.httpbean;

public class RankingInfo {
    private float cyclingDistance;
    private String userLogo;
    private String userName;

    public float getCyclingDistance() {
        return cyclingDistance;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserName() {
        return userName;
    }
}
