/*
 * Holds string constants that name pipeline stages. The private constructor throws, so the class
 * cannot be instantiated, not even through reflection.
 */
package com.beldavia.chionanthus.network;

public final class PipelineKeys {
    
    public static final String DECODER = "decoder";
    public static final String ENCODER = "encoder";
    public static final String SPLITTER = "splitter";
    public static final String PREPENDER = "prepender";
    public static final String DECOMPRESS = "decompress";
    public static final String COMPRESS = "compress";
    
    /**
     * Unlike the keys above, this one carries a prefix.
     */
    public static final String FLUSH_OPTIMIZATION = "chionanthus_flush_optimization";
    
    private PipelineKeys() {
        throw new UnsupportedOperationException("Constants class");
    }
}
