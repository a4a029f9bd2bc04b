package com.beldavia.chionanthus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Collects what the mod logs (slf4j-simple writes to System.err) while an action runs.
 */
public final class TestLog {
    public interface Action {
        void run() throws Exception;
    }

    public static String capture(Action action) throws Exception {
        return capture(action, "");
    }

    /**
     * Keeps collecting after the action until the log holds the awaited text, for what other
     * threads log.
     */
    public static String capture(Action action, String awaited) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
            await(() -> out.toString(StandardCharsets.UTF_8).contains(awaited));
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
