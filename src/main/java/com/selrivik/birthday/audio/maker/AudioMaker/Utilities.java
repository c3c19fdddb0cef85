/*
 * Converts between milliseconds and Player's display, both as a clock label and as a 0–100 seek
 * bar position in either direction.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import java.util.Locale;

/**
 * Time and progress conversions for Player's labels and seek bar, whose max is 100.
 */
public class Utilities {

    /**
     * Minutes and seconds, as "m:ss", with the hours in front ("h:mm:ss") when there are any.
     */
    public String milliSecondsToTimer(long milliseconds) {
        // For 3665000 ms: hours is 1, minutes is 61 % 60 = 1 and seconds is 3665 % 60 = 5, giving
        // "1:01:05". For 66500 ms the result is "1:06".
        long hours = milliseconds / 3600000;
        long minutes = milliseconds / 60000 % 60;
        long seconds = milliseconds / 1000 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The played part as a percentage of the total. An unknown total of 0 gives NaN, which the
     * caller's int cast turns into 0.
     */
    public double getProgressPercentage(long currentDuration, long totalDuration) {
        return (double) currentDuration / totalDuration * 100;
    }

    /**
     * A percentage of the total turned back into milliseconds.
     */
    public int progressToTimer(int progress, int totalDuration) {
        // Divides as a double before scaling, so progress 50 of 3665000 gives 1832500 instead of
        // the 0 that integer division would give.
        return (int) ((double) progress / 100 * totalDuration);
    }
}
