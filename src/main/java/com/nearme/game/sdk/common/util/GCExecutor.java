package com.nearme.game.sdk.common.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on a pooled thread of its own, so a task waiting on a lock never holds up another,
 * such as the init request.
 */
public class GCExecutor extends ThreadPoolExecutor {
    public GCExecutor() {
        super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }
}
