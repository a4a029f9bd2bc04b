package com.beldavia.chionanthus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Gives each test a fresh ModConfig as Chionanthus.CONFIG and puts the loaded one back after it.
 */
public abstract class TestConfig {
    private final ModConfig loaded = Chionanthus.CONFIG;
    protected final ModConfig config = new ModConfig();

    @BeforeEach
    protected void useTestConfig() {
        Chionanthus.CONFIG = config;
    }

    @AfterEach
    protected void restoreConfig() {
        Chionanthus.CONFIG = loaded;
    }
}
