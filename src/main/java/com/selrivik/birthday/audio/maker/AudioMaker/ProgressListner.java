/*
 * Callback for remaining and total milliseconds, and a completion status.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

public interface ProgressListner {
    public void onProgressChanged(long remainingTimeInMs, long totalTimeInMs);
    public void onCompleteMessage(Boolean completeStatus);
}
