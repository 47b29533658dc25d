// Stand-in for iFlytek MSC's SpeechUtility: the iFlytek speech service app is not installed here.
package com.iflytek.cloud;

public class SpeechUtility {

    private static final SpeechUtility utility = new SpeechUtility();

    public static SpeechUtility getUtility() {
        return utility;
    }

    public boolean checkServiceInstalled() {
        return false;
    }
}
