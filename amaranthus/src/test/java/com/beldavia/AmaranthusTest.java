/*
 * JUnit tests that run Amaranthus.load and save on files in a per-test temporary directory and
 * check the parsed field values. The fixture classes hold public fields with defaults; the
 * assertions compare parsed or round-tripped values against those defaults. Together the tests
 * cover the file format: # comments, quoted and escaped strings, triple-quoted blocks, bracketed
 * lists, [section] and [a.b] headers, unknown keys, errors that name the line, comment
 * annotations, and type and per-field serializers.
 */
package com.beldavia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.Amaranthus.Comment;
import com.beldavia.Amaranthus.ConfigException;
import com.beldavia.Amaranthus.Ignore;
import com.beldavia.Amaranthus.InlineComment;
import com.beldavia.Amaranthus.Key;
import com.beldavia.Amaranthus.SectionComment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmaranthusTest {
    @TempDir
    Path dir;

    enum Mode { FAST, SAFE }

    public static class Limits {
        public int maxPlayers = 20;
    }

    public static class Server {
        public String host = "localhost";
        public Limits limits = new Limits();
    }

    public static class Settings {
        public String name = "default";
        public int count = 1;
        public long big;
        public short small;
        public double ratio = 0.5;
        public boolean enabled;
        public char letter = 'a';
        public Mode mode = Mode.FAST;
        public List<Integer> numbers = new ArrayList<>();
        public List<String> words = new ArrayList<>();
        public Set<String> tags = Set.of("a");
        public Map<String, Object> extras = new LinkedHashMap<>();
        public String text = "";
        public Server server = new Server();
    }

    /**
     * Each call overwrites the same test.cfg; Files.write ends every given line with the platform
     * line separator.
     */
    private Path write(String... lines) throws Exception {
        Path file = dir.resolve("test.cfg");
        Files.write(file, List.of(lines));
        return file;
    }

    @Test
    void loadsEveryKindOfValue() throws Exception {
        // count is set twice: 0x1F (31) at the top and 7 under [nowhere], a header matching no
        // field. The assertion below expects 7.
        Settings s = Amaranthus.load(write(
                "# a comment",
                "name = \"a # b\" # trailing",
                "count = 0x1F",
                "big = 1_000_000",
                "small = 300",
                "ratio = -inf",
                "enabled = TRUE",
                "letter = \"\\u0041\"",
                "mode = safe",
                "numbers = [1, 2, 3] # three",
                "words = [\"a, b\", c]",
                "tags = [b, c]",
                "text = \"\"\"",
                "line one",
                "  # not a comment",
                "\"\"\"",
                "unknown = ignored",
                "[extras]",
                "flag = true",
                "size = 12",
                "label = \"x\"",
                "[server]",
                "host = example",
                "[server.limits]",
                "maxPlayers = 64",
                "[nowhere]",
                "count = 7"), Settings.class);

        // The # inside the quotes is kept, while the comment after the closing quote is dropped.
        assertEquals("a # b", s.name);
        assertEquals(7, s.count);
        assertEquals(1_000_000L, s.big);
        assertEquals(300, s.small);
        assertEquals(Double.NEGATIVE_INFINITY, s.ratio);
        assertTrue(s.enabled);
        assertEquals('A', s.letter);
        // The lower-case "safe" is expected to match the constant SAFE, just as "TRUE" sets the
        // boolean.
        assertEquals(Mode.SAFE, s.mode);
        assertEquals(List.of(1, 2, 3), s.numbers);
        assertEquals(List.of("a, b", "c"), s.words);
        assertEquals(Set.of("b", "c"), s.tags);
        String nl = System.lineSeparator();
        // The triple-quoted block keeps each inner line, including the indented # line, and ends
        // each one with the platform line separator.
        assertEquals("line one" + nl + "  # not a comment" + nl, s.text);
        // In the untyped Object map, the bare 12 becomes a Long (12L), true becomes a Boolean and
        // the quoted "x" a String.
        assertEquals(Map.of("flag", true, "size", 12L, "label", "x"), s.extras);
        assertEquals("example", s.server.host);
        assertEquals(64, s.server.limits.maxPlayers);
    }

    @Test
    void missingFileIsWrittenFromTheDefaults() {
        // Neither sub nor dir exists, so load must create the parent directories before it writes
        // the defaults.
        Path file = dir.resolve("sub/dir/new.cfg");
        Settings s = Amaranthus.load(file, Settings.class);

        assertEquals("default", s.name);
        assertTrue(Files.exists(file));
        // A second load reads back the file the first one wrote; matching defaults, including the
        // nested maxPlayers and the tags set, show the write round-trips.
        Settings again = Amaranthus.load(file, Settings.class);
        assertEquals(s.count, again.count);
        assertEquals(s.server.limits.maxPlayers, again.server.limits.maxPlayers);
        assertEquals(s.tags, again.tags);
    }

    @Test
    void badValueNamesItsLine() throws Exception {
        ConfigException e = assertThrows(ConfigException.class,
                () -> Amaranthus.load(write("name = x", "", "count = many"), Settings.class));
        assertTrue(e.getMessage().contains("line 3 (count)"), e.getMessage());

        e = assertThrows(ConfigException.class,
                () -> Amaranthus.load(write("# mode", "mode = SLOW"), Settings.class));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
    }

    @Comment("Top")
    public static class Annotated {
        @Key("display-name")
        @Comment("First")
        @Comment("Second")
        public String name = "x";

        @InlineComment("inline")
        public int port = 1;

        @InlineComment("two lines")
        public String notes = "C:\\dir\nnext";

        @Ignore
        public String secret = "hidden";

        @SectionComment("About the server")
        public Limits limits = new Limits();

        public Map<String, Object> empty = new LinkedHashMap<>();
    }

    @Test
    void savesCommentsKeysAndSections() throws Exception {
        Path file = dir.resolve("saved.cfg");
        Amaranthus.save(new Annotated(), file);

        String nl = System.lineSeparator();
        // Expected layout: the class comment first, then the plain keys in alphabetical order
        // (display-name, notes, port) rather than declaration order. A blank line, the section
        // comment and [limits] follow. The @Ignore field and the empty map write nothing. The
        // multi-line notes becomes a triple-quoted block with its backslash doubled, and its
        // inline comment follows the closing quotes.
        assertEquals("# Top" + nl
                + "# First" + nl + "# Second" + nl + "display-name = x" + nl
                + "notes = \"\"\"" + nl + "C:\\\\dir" + nl + "next" + nl + "\"\"\" # two lines" + nl
                + "port = 1 # inline" + nl
                + nl + "# About the server" + nl + "[limits]" + nl + "maxPlayers = 20" + nl,
                Files.readString(file));

        // "= x" matches only display-name and "= 1" matches only port. The appended secret line
        // checks that @Ignore also blocks loading.
        Files.writeString(file, Files.readString(file).replace("= x", "= y").replace("= 1", "= 2") + "secret = shown" + nl);
        Annotated read = Amaranthus.load(file, Annotated.class);
        assertEquals("y", read.name);
        // Read back through the block form, notes gains a trailing line separator and its newline
        // becomes the platform separator.
        assertEquals("C:\\dir" + nl + "next" + nl, read.notes);
        assertEquals(2, read.port);
        assertEquals("hidden", read.secret);
        assertTrue(read.empty.isEmpty());
    }

    public static class Strings {
        public List<String> values = new ArrayList<>();
        public String nothing = "set";
        public String word = "set";
        public int[] ports = {};
    }

    @Test
    void quotingAndEscapingRoundTrip() {
        Strings s = new Strings();
        // Each value needs quoting or escaping to survive: it is empty, padded with spaces,
        // spelled like a boolean or null, or holds quotes, backslashes, = and #, brackets and a
        // comma, a tab or a newline.
        s.values = List.of("", " padded ", "true", "null", "a\"b\\c", "x = y # z", "[a, b]", "tab\there", "two\nlines", "plain");
        // A null field and the string "null" must stay distinct after the round trip, as checked
        // below.
        s.nothing = null;
        s.word = "null";
        s.ports = new int[] {80, 443};
        Path file = dir.resolve("strings.cfg");
        Amaranthus.save(s, file);

        Strings read = Amaranthus.load(file, Strings.class);
        assertEquals(s.values, read.values);
        assertNull(read.nothing);
        assertEquals("null", read.word);
        assertArrayEquals(s.ports, read.ports);
    }

    public static class Base {
        public int code = 10;
    }

    public static class Derived extends Base {
        public List<Duration> delays = List.of(Duration.ofSeconds(3));
        public Duration timeout = Duration.ofSeconds(5);
    }

    @Test
    void registeredSerializersAreUsedByLoadAndSave() throws Exception {
        // This deserializer removes every s rather than just a suffix; for "3s" and "5s" that
        // gives the same result.
        Amaranthus.registerSerializer(Duration.class, new Amaranthus.Serializer<>() {
            public String serialize(Duration value) {
                return value.toSeconds() + "s";
            }

            public Duration deserialize(String raw, Class<Duration> type) {
                return Duration.ofSeconds(Long.parseLong(raw.replace("s", "")));
            }
        });
        // A per-field serializer declared on Base.code, used here through the subclass Derived. It
        // writes "x" plus hex, so 10 gives "xa". It reads the hex back doubled, so "xa" gives 20.
        Amaranthus.registerFieldSerializer(Base.class, "code", new Amaranthus.Serializer<Integer>() {
            public String serialize(Integer value) {
                return "x" + Integer.toHexString(value);
            }

            public Integer deserialize(String raw, Class<Integer> type) {
                return Integer.parseInt(raw.substring(1), 16) * 2;
            }
        });
        Path file = dir.resolve("serializers.cfg");
        Amaranthus.save(new Derived(), file);
        String text = Files.readString(file);
        assertTrue(text.contains("code = xa"), text);
        // List elements also go through the registered type serializer, so the file holds "3s" and
        // never Duration's own "PT3S" text.
        assertTrue(text.contains("delays = [3s]"), text);
        assertTrue(text.contains("timeout = 5s"), text);
        assertFalse(text.contains("PT3S"), text);

        Derived read = Amaranthus.load(file, Derived.class);
        // 20 rather than 10 proves load used the field serializer's doubling and not plain int
        // parsing.
        assertEquals(20, read.code);
        assertEquals(List.of(Duration.ofSeconds(3)), read.delays);
        assertEquals(Duration.ofSeconds(5), read.timeout);
    }
}
