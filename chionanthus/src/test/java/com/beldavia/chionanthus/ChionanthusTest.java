/*
 * Tests the mod's start-up and config reload against the shared static Chionanthus.CONFIG and the
 * real file config/chionanthus.cfg. One test edits that file and waits for the reloaded value and
 * its change log, then checks that invalid edits leave the accepted object in place. Its finally
 * block restores the file and waits for the original value, so later tests see it. The last test
 * drives a separate ConfigWatcher on a temporary file with forceReload and restores CONFIG
 * afterwards.
 */
package com.beldavia.chionanthus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.Amaranthus;
import com.beldavia.chionanthus.config.ConfigReloadHandler;
import com.beldavia.chionanthus.config.ConfigWatcher;
import com.beldavia.chionanthus.duck.ServerSelectionListDuck;
import com.beldavia.chionanthus.network.ConnectionMetrics;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_4267;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loader started the mod before the first of these classes was loaded, in the working
 * directory target/run.
 */
class ChionanthusTest {
    /**
     * A relative path, resolved against the working directory in which the mod was started.
     */
    private static final Path CONFIG_FILE = Path.of("config", "chionanthus.cfg");

    @Test
    void startLoadsTheConfigAndAppliesTheMixins() {
        assertTrue(Files.exists(CONFIG_FILE));
        assertNotNull(Chionanthus.CONFIG);
        assertTrue(ServerSelectionListDuck.class.isAssignableFrom(class_4267.class));
    }

    @Test
    void editedConfigIsReloadedAndABadOneIsRefused() throws Exception {
        // The original text is kept so the finally block can write it back, whatever the
        // assertions do.
        String original = Files.readString(CONFIG_FILE);
        int size = Chionanthus.CONFIG.networking.maxPacketSize;
        try {
            String log = TestLog.capture(() -> Files.writeString(CONFIG_FILE,
                    original.replace("maxPacketSize = " + size, "maxPacketSize = 4096")), "maxPacketSize changed");
            assertEquals(4096, Chionanthus.CONFIG.networking.maxPacketSize);
            // The change log gives the old and new value joined by an arrow, e.g. "maxPacketSize
            // changed: 2097152 → 4096" if the old size were 2097152.
            assertTrue(log.contains("maxPacketSize changed: " + size + " \u2192 4096"), log);

            ModConfig accepted = Chionanthus.CONFIG;
            // A metricsInterval of 0 and, below, a non-numeric maxPacketSize are both written. The
            // pauses give the watcher time to see each write.
            Files.writeString(CONFIG_FILE, original.replace("metricsInterval = 10", "metricsInterval = 0"));
            Thread.sleep(1500);
            Files.writeString(CONFIG_FILE, original.replace("maxPacketSize = " + size, "maxPacketSize = lots"));
            Thread.sleep(1500);
            // assertSame checks that the same object is still installed, so neither invalid file
            // replaced the config.
            assertSame(accepted, Chionanthus.CONFIG);
        } finally {
            Files.writeString(CONFIG_FILE, original);
            TestLog.await(() -> Chionanthus.CONFIG.networking.maxPacketSize == size);
        }
    }

    @Test
    void forceReloadSwapsAtOnceAndSwitchingMetricsOffResetsThem(@TempDir Path dir) throws Exception {
        ModConfig before = Chionanthus.CONFIG;
        Path file = dir.resolve("chionanthus.cfg");
        ModConfig metricsOn = new ModConfig();
        metricsOn.debug.enableMetrics = true;
        Amaranthus.save(metricsOn, file);
        // CONFIG must hold metricsOn so that the listener compares the new file against a config
        // with metrics enabled.
        Chionanthus.CONFIG = metricsOn;
        try (ConfigWatcher watcher = new ConfigWatcher(file, ModConfig.class, metricsOn)) {
            watcher.registerListener(newConfig -> ConfigReloadHandler.onConfigReload(Chionanthus.CONFIG, newConfig));
            // One sent packet is counted before metrics are switched off, so the zero counts later
            // show a reset.
            ConnectionMetrics.recordPacketSent();
            Files.writeString(file, Files.readString(file).replace("enableMetrics = true", "enableMetrics = false"));

            watcher.forceReload();

            assertFalse(Chionanthus.CONFIG.debug.enableMetrics);
            assertSame(watcher.get(), Chionanthus.CONFIG);
            // Metrics are switched back on only so logMetrics prints; the counters it shows were
            // reset by the earlier reload.
            Chionanthus.CONFIG = metricsOn;
            assertTrue(TestLog.capture(ConnectionMetrics::logMetrics).contains("Packets: 0 received, 0 sent"));
        } finally {
            Chionanthus.CONFIG = before;
        }
    }
}
