package com.beldavia.chionanthus.network;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.class_2540;

/**
 * Optimized FriendlyByteBuf supplier that reuses wrapper instances to reduce allocation overhead.
 * 
 * Features:
 * - Keeps a fixed set of FriendlyByteBuf wrappers per thread
 * - Reuses wrappers by swapping underlying ByteBuf (no allocation per call)
 * - Thread-local pooling eliminates contention
 */
public class FriendlyByteBufPool {
    
    /**
     * Each thread cycles through eight wrappers. After eight more wrap calls on the same thread, a
     * returned wrapper is repointed at another ByteBuf, so callers must be done with it by then.
     */
    private static final int MAX_POOLED_WRAPPERS = 8;
    private static final ThreadLocal<class_2540[]> WRAPPER_POOL = 
        ThreadLocal.withInitial(() -> new class_2540[MAX_POOLED_WRAPPERS]);
    private static final ThreadLocal<Integer> POOL_INDEX = ThreadLocal.withInitial(() -> 0);
    

    /**
     * Gets a FriendlyByteBuf wrapper from the pool and swaps in the provided ByteBuf.
     * This avoids creating a new wrapper object on every call.
     * 
     * @param buf The ByteBuf to wrap
     * @return A FriendlyByteBuf wrapper from the pool
     */
    public static class_2540 wrap(ByteBuf buf) {
        class_2540[] pool = WRAPPER_POOL.get();
        int index = POOL_INDEX.get();

        // A slot gets a new class_2540 only on its first use. Later uses swap the buffer into the
        // existing wrapper.
        class_2540 wrapper = pool[index];
        if (wrapper == null) {
            wrapper = new class_2540(buf);
            pool[index] = wrapper;
        } else {
            //FriendlyByteBuf keeps its ByteBuf in a 'source' field that we swap via reflection
            //This allows us to reuse the wrapper object while changing the underlying ByteBuf
            setSource(wrapper, buf);
        }

        // Example: index 7 wraps back to 0.
        POOL_INDEX.set((index + 1) % MAX_POOLED_WRAPPERS);

        return wrapper;
    }

    /**
     * Sets the source ByteBuf of a FriendlyByteBuf wrapper using reflection.
     * This is needed because FriendlyByteBuf doesn't have a public method to change its source.
     * 
     * @param wrapper The wrapper to update
     * @param newSource The new ByteBuf to use
     */
    private static void setSource(class_2540 wrapper, ByteBuf newSource) {
        try {
            // The field is looked up by its type on every call, as its name depends on the
            // runtime's mappings. If it is missing or cannot be set, the failure surfaces from
            // wrap as a RuntimeException.
            Field sourceField = Arrays.stream(class_2540.class.getDeclaredFields())
                .filter(field -> field.getType() == ByteBuf.class).findFirst().orElseThrow();
            sourceField.setAccessible(true);
            sourceField.set(wrapper, newSource);
        } catch (Exception e) {
            throw new RuntimeException("Failed to update FriendlyByteBuf source", e);
        }
    }
    
    /**
     * Clears the thread-local pool. Useful for testing or when switching between different workloads.
     */
    public static void clear() {
        // Only the calling thread's slots and index are cleared.
        class_2540[] pool = WRAPPER_POOL.get();
        for (int i = 0; i < pool.length; i++) {
            pool[i] = null;
        }
        POOL_INDEX.set(0);
    }

}
