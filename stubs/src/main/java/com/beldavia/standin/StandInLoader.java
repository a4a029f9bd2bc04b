package com.beldavia.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the Fabric loader. Installed as the system class loader
 * (-Djava.system.class.loader=com.beldavia.standin.StandInLoader), it starts when the first game
 * or mod class is loaded: it finds every fabric.mod.json on the class path, applies the mixin
 * configs they name with sponge-mixin and MixinExtras (side CLIENT), and calls each 'main'
 * entrypoint's onInitialize(). Game classes (net.minecraft) and the classes under each
 * entrypoint's package are defined here from the transformed bytes; all others come from the
 * parent.
 */
public final class StandInLoader extends ClassLoader {
    private final List<String> entrypoints = new ArrayList<>();
    private final List<String> mixinConfigs = new ArrayList<>();
    private List<String> ownPackages;
    private IMixinTransformer transformer;
    private boolean started;

    public StandInLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            start();
            byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private boolean isOwn(String name) {
        if (ownPackages == null) {
            ownPackages = readManifests();
        }
        return ownPackages.stream().anyMatch(name::startsWith);
    }

    private List<String> readManifests() {
        List<String> packages = new ArrayList<>(List.of("net.minecraft."));
        try {
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject manifest = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (manifest.has("entrypoints") && manifest.getAsJsonObject("entrypoints").has("main")) {
                        // Each entrypoint is read only as a plain string; Fabric's loader also
                        // accepts an object with a value and an adapter here, which getAsString
                        // cannot read.
                        for (JsonElement entrypoint : manifest.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                            String className = entrypoint.getAsString();
                            entrypoints.add(className);
                            packages.add(className.substring(0, className.lastIndexOf('.') + 1));
                        }
                    }
                    if (manifest.has("mixins")) {
                        // Mixin entries too are read only as strings, where Fabric's loader also
                        // accepts an object with config and environment.
                        manifest.getAsJsonArray("mixins").forEach(config -> mixinConfigs.add(config.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packages;
    }

    private void start() {
        if (started) {
            return;
        }
        started = true;
        StandInMixinService.loader = this;
        MixinBootstrap.init();
        // The side is always CLIENT here, where Fabric's loader sets it from the environment it is
        // launched in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        mixinConfigs.forEach(Mixins::addConfiguration);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = StandInMixinService.transformerFactory.createTransformer();
            MixinExtrasBootstrap.init();
            for (String entrypoint : entrypoints) {
                ((ModInitializer) loadClass(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start the mods", e);
        }
    }
}
