package com.beldavia.chionanthus.duck;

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
}
