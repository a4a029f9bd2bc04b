/*
 * Pings one server entry with a time limit: run submits the ping task to a separate executor and
 * then blocks for up to timeoutSeconds waiting on it. Each failure becomes a short message stored
 * on the entry, with field_3758 set to -1, and only the unexpected case is also logged. A ping
 * that completes in time leaves the entry untouched here.
 */
package com.beldavia.chionanthus.network;

import com.mojang.logging.LogUtils;

import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_2561;
import net.minecraft.class_642;

import org.slf4j.Logger;

public class ServerPingTask implements Runnable {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final class_642 server;
    private final Runnable pingTask;
    private final ScheduledExecutorService timeoutExecutor;
    private final int timeoutSeconds;
    
    public ServerPingTask(class_642 server, Runnable pingTask, 
                          ScheduledExecutorService timeoutExecutor, int timeoutSeconds) {
        this.server = server;
        this.pingTask = pingTask;
        this.timeoutExecutor = timeoutExecutor;
        this.timeoutSeconds = timeoutSeconds;
    }
    
    @Override
    public void run() {
        Future<?> pingFuture = timeoutExecutor.submit(pingTask);
        
        try {
            // Blocks the thread calling run, not the executor thread, so the caller is held for up
            // to timeoutSeconds.
            pingFuture.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the ping if it is still running, so it stops instead of
            // carrying on after its entry is marked as timed out.
            pingFuture.cancel(true);
            setServerError(server, "Timed out");
        } catch (ExecutionException e) {
            // Wraps whatever pingTask threw; only an unknown host gets its own message.
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                setServerError(server, "Unknown host");
            } else {
                setServerError(server, "Connection failed");
            }
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again for code
            // further up the stack.
            Thread.currentThread().interrupt();
            setServerError(server, "Interrupted");
        } catch (Exception e) {
            setServerError(server, "Error: " + e.getMessage());
            LOGGER.error("[Chionanthus] Unexpected error during server ping: {} ({})", 
                        server.field_3752, server.field_3761, e);
        }
    }
    
    private static void setServerError(class_642 server, String error) {
        server.field_3758 = -1L;
        server.field_3757 = class_2561.method_43470("\u00a7c" + error);
    }
}
