/*
 * Loads, updates and saves a settings file through Amaranthus. The settings are a Settings tree of
 * public fields with defaults, Amaranthus annotations, nested Server and Limits objects written as
 * sections, and a Duration list that needs its own serializer. main registers that serializer
 * first. It then loads the file named by args[0], adds one to runs, saves to the same path and
 * prints the file's text. A ConfigException is printed to stderr and the program exits with status
 * 1.
 */
package com.beldavia.example;

import com.beldavia.Amaranthus;
import com.beldavia.Amaranthus.Comment;
import com.beldavia.Amaranthus.InlineComment;
import com.beldavia.Amaranthus.Key;
import com.beldavia.Amaranthus.SectionComment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the file given as the argument (a missing file is written from the defaults), counts one
 * more run, saves it and prints it.
 */
public class AmaranthusExample {

    @Comment("An example configuration, written by Amaranthus")
    public static class Settings {
        @Comment("Shown at start-up")
        public String name = "Beldavia";

        @InlineComment("counted up on every run")
        public int runs = 0;

        public Mode mode = Mode.FAST;

        public List<Duration> retryDelays = List.of(Duration.ofSeconds(1), Duration.ofSeconds(5));

        public String motd = "Welcome!\nHave fun.";

        @Key("server")
        @SectionComment("Where to connect")
        public Server connection = new Server();

        @SectionComment("Extra values by name")
        public Map<String, Object> extras = new TreeMap<>(Map.of("colour", "blue", "volume", 7));
    }

    public static class Server {
        public String host = "localhost";
        public int port = 25565;
        public Limits limits = new Limits();
    }

    public static class Limits {
        public int maxPlayers = 20;
    }

    public enum Mode { FAST, SAFE }

    public static void main(String[] args) throws IOException {
        // Registered before load and save run, so retryDelays is read and written through this
        // serializer.
        Amaranthus.registerSerializer(Duration.class, new Amaranthus.Serializer<>() {
            @Override
            public String serialize(Duration value) {
                // Writes whole seconds plus an s suffix, so Duration.ofSeconds(5) gives "5s";
                // toSeconds drops any fraction of a second.
                return value.toSeconds() + "s";
            }

            @Override
            public Duration deserialize(String raw, Class<Duration> type) {
                // Drops the last character, expected to be the s, and parses the rest as seconds,
                // so "5s" gives 5 seconds.
                return Duration.ofSeconds(Long.parseLong(raw.substring(0, raw.length() - 1)));
            }
        });
        Path path = Path.of(args[0]);
        try {
            Settings settings = Amaranthus.load(path, Settings.class);
            settings.runs++;
            Amaranthus.save(settings, path);
            // Reads the file back from disk, so the output shows exactly what save wrote,
            // including the incremented runs.
            System.out.print(Files.readString(path));
        } catch (Amaranthus.ConfigException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
