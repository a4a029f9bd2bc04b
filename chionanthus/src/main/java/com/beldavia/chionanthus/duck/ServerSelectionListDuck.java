package com.beldavia.chionanthus.duck;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Duck interface for exposing Chionanthus shutdown functionality.
 * Allows other mixins to call our shutdown logic cleanly.
 */
public interface ServerSelectionListDuck {
    /**
     * Implemented by ServerSelectionListMixin; callers check instanceof before casting to this
     * interface.
     */
    void chionanthus$shutdown();

    /**
     * The executor on which each ping runs under its timeout.
     */
    ScheduledExecutorService chionanthus$getTimeoutExecutor();
}
