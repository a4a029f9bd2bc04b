/*
 * Intercepts the Runnable that class_4267.class_4270's ping method passes to
 * ThreadPoolExecutor.submit. When serverList.enableOptimizations is on, it wraps that Runnable in
 * a ServerPingTask, together with the entry's class_642, the timeout executor obtained from the
 * owning class_4267 through ServerSelectionListDuck, and the configured timeout in seconds. When
 * the flag is off, the Runnable is submitted unchanged. The two shadowed fields give the handler
 * the entry's private list and server.
 */
package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;
import com.beldavia.chionanthus.duck.ServerSelectionListDuck;
import com.beldavia.chionanthus.network.ServerPingTask;

import net.minecraft.class_4267;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_4267.class_4270.class)
public class OnlineServerEntryMixin {

    @Shadow
    @Final
    private class_4267 list;

    @Shadow
    @Final
    private class_642 server;

    /**
     * Runs each ping that the entry submits to the pinger pool under the configured timeout.
     */
    @ModifyArg(
        method = "ping",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/concurrent/ThreadPoolExecutor;submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;"
        )
    )
    private Runnable chionanthus$withTimeout(Runnable ping) {
        // The flag is read on every submit, so a reloaded config affects the next ping.
        if (!Chionanthus.CONFIG.serverList.enableOptimizations) {
            return ping;
        }
        return new ServerPingTask(this.server, ping, ((ServerSelectionListDuck) this.list).chionanthus$getTimeoutExecutor(),
            Chionanthus.CONFIG.serverList.pingTimeoutSeconds);
    }
}
