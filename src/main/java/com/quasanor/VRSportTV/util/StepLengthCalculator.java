package com.quasanor.VRSportTV.util;

public class StepLengthCalculator {

    /**
     * Calculate Step Length
     *
     * @param height The user's height. Unit: cm
     * @return Stride Length. Unit: cm
     */
    public static int calculateStepLength(int height) {
        // Integer division truncates. Height 170 gives (170-12)/2 = 79 cm, 180 gives 86, and 150
        // gives 67. Heights 156 and 175 fall in the middle band.
        int steplength;
        if (height > 175) {
            steplength = (height - 8) / 2;
        } else if (height < 156) {
            steplength = (height - 16) / 2;
        } else {
            steplength = (height - 12) / 2;
        }
        return steplength;
    }

}
