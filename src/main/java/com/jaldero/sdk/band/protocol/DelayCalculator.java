/*
 * Computes a wait for a command as 200, plus 60 for every full 20 units of the larger of the
 * command's base value and the caller's extension, plus a random 0-99. The command numbers match
 * the ones PacketBuilder.buildCommand handles.
 */
package com.jaldero.sdk.band.protocol;

import java.util.Random;

public class DelayCalculator {

    private static int baseDelayFor(int command) {
        int delayTime = 9;
        switch (command) {
            case 1:
            case 2:
            case 3:
            case 12:
                break;
            case 10:
                delayTime = 7;
                break;
            case 11:
                delayTime = 6;
                break;
            case 13:
                delayTime = 280;
                break;
            case 14:
            case 15:
                delayTime = 38;
                break;
            case 20:
            case 21:
                delayTime = 8;
                break;
            case 25:
                delayTime = 7;
                break;
            case 30:
                delayTime = 6;
                break;
            case 40:
            case 41:
                delayTime = 46;
                break;
            case 42:
                delayTime = 192;
                break;
            case 50:
                delayTime = 8;
                break;
            case 100:
                delayTime = 10;
                break;
            case 105:
                delayTime = 7;
                break;
            case 107:
                delayTime = 17;
                break;
            case 110:
                delayTime = 10;
                break;
            default:
                delayTime = 7;
                break;
        }
        return delayTime;
    }

    public static int delayFor(int command, int extension) {
        int base = 200;
        int delay = 60;
        // A new Random is made on each call; nextInt(100) adds jitter in 0..99.
        Random random = new Random();
        int rand = random.nextInt(100);
        int baseDelay = baseDelayFor(command);
        // Integer division drops remainders, so any base below 20 adds nothing. Command 1 (base 9,
        // extension 0) gives 200-299. Command 13 (base 280) gives 280/20=14 and 14*60=840, so
        // 1040-1139.
        baseDelay = Math.max(extension, baseDelay) / 20;
        baseDelay *= delay;
        return (base + baseDelay + rand);
    }
}
