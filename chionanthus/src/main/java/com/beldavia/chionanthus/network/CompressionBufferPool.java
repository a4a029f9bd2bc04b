package com.beldavia.chionanthus.network;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Compression buffer pool that reduces allocations for compression operations.
 * Uses thread-local pooling to avoid contention while maintaining good performance.
 * 
 * Features:
 * - Thread-local buffer pools (one per thread)
 * - Buffers larger than the poolable size are not kept
 */
public class CompressionBufferPool {
    
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int MAX_POOLED_BUFFERS = 4;
    /**
     * Buffers above 32768 bytes are never pooled, and new buffers are at least 8192 bytes.
     */
    private static final int MAX_POOLABLE_SIZE = 32768; 
    
    private static final ThreadLocal<Queue<byte[]>> BUFFER_POOL = 
        ThreadLocal.withInitial(() -> new ArrayDeque<>(MAX_POOLED_BUFFERS));
    

    /**
     * Acquires a buffer from the pool, or creates a new one if pool is empty.
     * 
     * @param minSize Minimum size required
     * @return Byte array buffer
     */
    public static byte[] acquire(int minSize) {
        Queue<byte[]> pool = BUFFER_POOL.get();
        // A polled buffer smaller than minSize is dropped, not put back, so an oversized request
        // shrinks the pool by one.
        byte[] buffer = pool.poll();
        
        if (buffer != null && buffer.length >= minSize) {
            return buffer;
        }

        // Example: minSize 100 gets 8192 bytes, while minSize 20000 gets exactly 20000.
        int newSize = Math.max(minSize, DEFAULT_BUFFER_SIZE);
        return new byte[newSize];
    }
    
    /**
     * Releases a buffer back to the pool.
     * If pool is full or buffer is too large, it's discarded.
     * 
     * @param buffer Buffer to release
     */
    public static void release(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        
        // Don't pool buffers that are too large (memory concern)
        if (buffer.length > MAX_POOLABLE_SIZE) {
            return;
        }
        
        // The buffer joins the calling thread's pool, which may not be the thread that acquired
        // it. At most four are kept per thread.
        Queue<byte[]> pool = BUFFER_POOL.get();
        if (pool.size() < MAX_POOLED_BUFFERS) {
            pool.offer(buffer);
        }
        // If pool is full, buffer is discarded (GC will handle it)
    }
    
    /**
     * Clears the buffer pool for the current thread.
     * Useful for testing or when switching between different workloads.
     */
    public static void clear() {
        BUFFER_POOL.get().clear();
    }

}
