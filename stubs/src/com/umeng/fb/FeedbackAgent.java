// Stand-in for Umeng's FeedbackAgent: there is no feedback service here, so sync and the feedback screen return at once.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }

    public void startFeedbackActivity() {
    }
}
