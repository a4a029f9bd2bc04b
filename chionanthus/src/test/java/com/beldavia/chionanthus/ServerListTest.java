package com.beldavia.chionanthus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_642;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The game's server list and multiplayer screen with the mod's mixins applied by the stand-in
 * loader.
 */
class ServerListTest extends TestConfig {

    @BeforeEach
    void fewThreadsAndShortTimeouts() {
        config.serverList.minThreads = 1;
        config.serverList.maxThreads = 6;
        config.serverList.threadOverhead = 1;
        config.serverList.pingTimeoutSeconds = 1;
    }

    /**
     * The pool is a private static field, so it is read with reflection and get(null).
     */
    private static ThreadPoolExecutor pingerPool() throws ReflectiveOperationException {
        Field pool = class_4267.class.getDeclaredField("field_19105");
        pool.setAccessible(true);
        return (ThreadPoolExecutor) pool.get(null);
    }

    private static List<class_642> servers(int count) {
        List<class_642> servers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            servers.add(new class_642("server " + i, "127.0.0.1:1"));
        }
        return servers;
    }

    @Test
    void pingerPoolIsSizedRecreatedAndShutDownWithTheScreen() throws Exception {
        // Removing a screen built with no servers is expected to shut the pool down.
        new class_500(servers(0)).removed();
        assertTrue(pingerPool().isShutdown());

        class_4267 list = new class_4267(servers(2));
        ThreadPoolExecutor built = pingerPool();
        // 2 servers plus an overhead of 1 gives 3 threads, within the bounds of 1 and 6.
        assertEquals(3, built.getCorePoolSize());
        list.updateOnlineServers(servers(4));
        // The pool is younger than the recreation threshold, so it is kept although 4 servers need
        // 5 threads.
        assertSame(built, pingerPool());

        // With a threshold of 0 and a 5 ms pause, the pool counts as old and is replaced by one
        // sized 4 + 1 = 5, and the old one is shut down.
        config.serverList.poolRecreationThresholdMs = 0;
        Thread.sleep(5);
        list.updateOnlineServers(servers(4));
        ThreadPoolExecutor aged = pingerPool();
        assertNotSame(built, aged);
        assertTrue(built.isShutdown());
        assertEquals(5, aged.getCorePoolSize());

        // The threshold is raised again so that age does not cause the next replacement. Six 300
        // ms tasks fill all 5 threads and leave one task queued.
        config.serverList.poolRecreationThresholdMs = 60_000;
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 6; i++) {
            aged.execute(() -> {
                try {
                    Thread.sleep(300);
                    done.incrementAndGet();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        TestLog.await(() -> aged.getActiveCount() == 5);
        list.updateOnlineServers(servers(4));
        // The test expects a new pool once every thread of the current one is busy, even though
        // the pool is young.
        assertNotSame(aged, pingerPool());
        // updateOnlineServers returns before any task finishes; the old pool still completes all
        // six, the queued one included.
        assertEquals(0, done.get(), "the list does not wait for the old pool");
        TestLog.await(() -> done.get() == 6);
        assertEquals(6, done.get());
    }

    @Test
    void eachPingEndsWithinItsTimeout() throws Exception {
        // silent accepts connections but never answers, answering writes one line, and closed is
        // closed at once so connections to its port are refused.
        try (ServerSocket silent = new ServerSocket(0); ServerSocket answering = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            new Thread(() -> {
                try (Socket socket = answering.accept()) {
                    socket.getOutputStream().write("A stand-in server\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // the test fails on the missing answer
                }
            }).start();
            class_642 hanging = new class_642("silent", "127.0.0.1:" + silent.getLocalPort());
            class_642 answered = new class_642("answering", "127.0.0.1:" + answering.getLocalPort());
            class_642 refused = new class_642("closed", "127.0.0.1:" + closed.getLocalPort());
            // The screen is closed for the add-server screen, then shown again with the same list.
            class_500 screen = new class_500(List.of(hanging, answered, refused));
            // The same list is updated again after removed, as when the screen is shown again.
            screen.removed();
            Field shown = class_500.class.getDeclaredField("field_3043");
            shown.setAccessible(true);
            class_4267 list = (class_4267) shown.get(screen);
            list.updateOnlineServers(List.of(hanging, answered, refused));

            list.children().forEach(class_4267.class_4270::ping);
            TestLog.await(() -> answered.field_3757 != null && refused.field_3757 != null);
            // The refused and answered pings have finished while the silent one is still waiting
            // for its 1-second timeout.
            assertNull(hanging.field_3757);
            TestLog.await(() -> hanging.field_3757 != null);

            assertEquals("A stand-in server", answered.field_3757.getString());
            assertTrue(answered.field_3758 >= 0);
            // Both the refused and the timed-out ping leave -1 in field_3758; field_3757 tells
            // them apart.
            assertEquals(-1L, refused.field_3758);
            assertFalse(refused.field_3757.getString().isEmpty());
            assertEquals(-1L, hanging.field_3758);
            assertEquals("\u00a7cTimed out", hanging.field_3757.getString());
        }
    }
}
