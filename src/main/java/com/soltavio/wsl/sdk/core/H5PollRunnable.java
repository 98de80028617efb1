/*
 * Wraps a call to pollH5Painted on the activity given at construction, so that call can be
 * scheduled as a Runnable.
 */
package com.soltavio.wsl.sdk.core;

import com.soltavio.wsl.sdk.internal.web.WSLWebActivity;

/**
 * 轮询执行。
 */
public final class H5PollRunnable implements Runnable {
    public final WSLWebActivity activity;

    public H5PollRunnable(WSLWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pollH5Painted();
    }
}
