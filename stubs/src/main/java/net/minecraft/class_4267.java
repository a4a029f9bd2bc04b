package net.minecraft;

import com.google.common.net.HostAndPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's server list on the multiplayer screen: one entry a server, each pinged
 * on the shared pinger pool.
 */
public class class_4267 {
    private static final ThreadPoolExecutor field_19105 = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "Server Pinger");
                thread.setDaemon(true);
                return thread;
            });
    private List<class_4270> field_19109 = new ArrayList<>();

    public class_4267(List<class_642> servers) {
        servers.forEach(server -> field_19109.add(new class_4270(this, server)));
    }

    public void updateOnlineServers(List<class_642> servers) {
        field_19109.clear();
        servers.forEach(server -> field_19109.add(new class_4270(this, server)));
    }

    public List<class_4270> children() {
        return field_19109;
    }

    public static class class_4270 {
        private final class_4267 list;
        private final class_642 server;

        class_4270(class_4267 list, class_642 server) {
            this.list = list;
            this.server = server;
        }

        /**
         * Connects to the server and reads its first line as its message, with no timeout of its
         * own. A ping that is cancelled leaves the entry as it is.
         */
        public void ping() {
            // Unlike the game, which sends a handshake and a status request and reads a status
            // reply, this stub opens a plain TCP connection and takes the first line the server
            // sends as its message.
            field_19105.submit(() -> {
                long start = System.currentTimeMillis();
                HostAndPort address = HostAndPort.fromString(server.field_3761).withDefaultPort(25565);
                try (SocketChannel channel = SocketChannel.open(new InetSocketAddress(address.getHost(), address.getPort()))) {
                    String line = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8)).readLine();
                    server.field_3758 = System.currentTimeMillis() - start;
                    server.field_3757 = class_2561.method_43470(line == null ? "" : line);
                } catch (IOException e) {
                    if (!Thread.currentThread().isInterrupted()) {
                        server.field_3758 = -1L;
                        server.field_3757 = class_2561.method_43470("Can't connect to server: " + e.getMessage());
                    }
                }
            });
        }
    }
}
