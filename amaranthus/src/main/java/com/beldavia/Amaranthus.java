/*
 * Maps annotated Java objects to and from a line-based text file of `key = value` pairs grouped
 * under `[dotted.path]` headers. `load` creates the root through its no-arg constructor, and
 * `ConfigLoader` pre-builds every section object. Each parsed line then goes to the current
 * section object or map. `save` renders the object tree with `writeSection`: plain fields first,
 * then each nested object or map under its own header. Values pass through a field serializer, a
 * type serializer, or the paired built-in rules in `serializeValue`/`deserializeValue` and
 * `quote`/`unescape`. The three static registries are shared by all calls; registering serializers
 * before a load or save decides which fields count as sections.
 */
package com.beldavia;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

public class Amaranthus {
    /**
     * Type serializers keyed by exact class. `serializeValue` looks up the value's runtime class,
     * while `deserializeValue` looks up the field's declared type, so a subclass instance does not
     * match its parent's entry when saving.
     */
    private static final ConcurrentHashMap<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<>();
    /**
     * Keys are "fully.qualified.Owner.fieldName", built the same way in registerFieldSerializer,
     * serializeValue, deserializeValue and isSectionField.
     */
    private static final ConcurrentHashMap<String, Serializer<?>> fieldSerializers = new ConcurrentHashMap<>();
    /**
     * Filled lazily by `collectFields` and never cleared, so each class is scanned and sorted once
     * for the life of the JVM.
     */
    private static final ConcurrentHashMap<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    /**
     * Overrides the name a field has in the file; the same text is used for sorting in
     * `collectFields`, for lookup in `findField` and in section paths.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Key {
        String value();
    }

    /**
     * Each value becomes its own `# ` line, written above a plain field, above a section header,
     * or at the top of a class's output in `writeSection`.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    @Repeatable(Comments.class)
    public @interface Comment {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Comments {
        Comment[] value();
    }

    /**
     * Appended after the value on the same line, and only for plain fields; load drops it again
     * through the trailing-comment scan.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InlineComment {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface SectionComment {
        String value();
    }

    /**
     * Fields carrying this are dropped in `collectFields`, so they are neither saved, loaded nor
     * walked as sections.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Ignore {
    }

    /**
     * `serialize` output is written as-is, with no quoting. `deserialize` receives the trimmed
     * value text with any trailing comment removed but any quotes still present. The literal
     * `null` is handled before either method is called.
     */
    public interface Serializer<T> {
        String serialize(T value);
        T deserialize(String raw, Class<T> type);
    }

    /**
     * Unchecked wrapper for reflection, I/O and parsing failures, so callers of `load` and `save`
     * deal with a single exception type.
     */
    public static class ConfigException extends RuntimeException {
        public ConfigException(String msg) { super(msg); }
        public ConfigException(String msg, Throwable cause) { super(msg, cause); }
    }

    /**
     * Walks the class and then each superclass up to `Object`, skips static and ignored fields,
     * and makes the rest accessible. The list is sorted by effective key, so file order is
     * alphabetical rather than declaration order.
     */
    static List<Field> collectFields(Class<?> cls) {
        if (fieldCache.containsKey(cls)) return fieldCache.get(cls);
        List<Field> result = new ArrayList<>();
        Class<?> type = cls;
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class))
                    continue;
                field.setAccessible(true);
                result.add(field);
            }
            type = type.getSuperclass();
        }
        // `String.compareTo` sorts by character code, so `@Key("Host")` comes before a field named
        // `age`. `List.sort` is stable, so on equal keys the subclass field, collected first,
        // stays ahead.
        result.sort((a, b) -> {
            Key ka = a.getAnnotation(Key.class);
            Key kb = b.getAnnotation(Key.class);
            return (ka != null ? ka.value() : a.getName()).compareTo(kb != null ? kb.value() : b.getName());
        });
        fieldCache.put(cls, result);
        return result;
    }

    /**
     * Replaces any earlier serializer for the same class. It must be registered before `load` or
     * `save`, since `isSectionField` would otherwise treat a custom type as a nested section.
     */
    public static <T> void registerSerializer(Class<T> type, Serializer<T> s) {
        serializers.put(type, s);
    }

    /**
     * The owner must be the class that declares the field. Lookups use `getDeclaringClass()`, so
     * registering under a subclass never matches an inherited field.
     */
    public static <T> void registerFieldSerializer(Class<?> owner, String fieldName, Serializer<T> s) {
        fieldSerializers.put(owner.getName() + "." + fieldName, s);
    }

    /**
     * Holds the state of one `load` call: the object or map that key lines currently target, and
     * every section reachable from the root by dotted path.
     */
    static final class ConfigLoader {
        final Object root;
        final List<String> lines;
        /**
         * Maps dotted paths to section objects or maps; the empty path `""` maps to the root.
         */
        final HashMap<String, Object> sections = new HashMap<>();
        /**
         * Reassigned by `load` on each header; `inMap` tells `assignValue` whether `current` is a
         * `Map` or a field holder.
         */
        Object current;
        boolean inMap;

        ConfigLoader(Object root, List<String> lines) {
            this.root = root;
            this.lines = lines;
            current = root;
            // Runs before any line is read, so every header can be resolved. It also replaces null
            // section fields with fresh instances, so a loaded object has no null sections.
            collectSections(root, "");
        }

        /**
         * Recurses through nested objects only. For a root whose `server` section has an `ssl`
         * section, it registers `""`, `server` and `server.ssl`. Map fields are registered by path
         * but not descended into.
         */
        private void collectSections(Object obj, String prefix) {
            if (obj == null) return;
            sections.put(prefix, obj);
            for (Field field : collectFields(obj.getClass())) {
                String fullPath = prefix.isEmpty() ? keyOf(field) : prefix + "." + keyOf(field);
                try {
                    if (isSectionField(field)) {
                        Object v = field.get(obj);
                        // A null nested object is created through `newInstance`, so each section
                        // type needs a no-arg constructor or the load fails with
                        // `ConfigException`.
                        if (v == null) field.set(obj, v = newInstance(field.getType()));
                        collectSections(v, fullPath);
                    } else if (Map.class.isAssignableFrom(field.getType())) {
                        Object v = field.get(obj);
                        if (v == null) field.set(obj, v = new LinkedHashMap<String, Object>());
                        sections.put(fullPath, v);
                    }
                } catch (IllegalAccessException e) {
                    throw new ConfigException("Access error: " + field.getName(), e);
                }
            }
        }

        final void assignValue(String key, String rawVal, int lineNum) {
            try {
                if (inMap) {
                    ((Map<String, Object>) current).put(key, parseScalar(rawVal));
                } else {
                    Field field = findField(current.getClass(), key);
                    if (field != null) {
                        field.set(current, deserializeValue(rawVal, field.getType(), field.getGenericType(), field.getDeclaringClass(), field.getName()));
                    }
                }
            } catch (Exception e) {
                throw new ConfigException(String.format("Error line %d (%s): %s", lineNum, key, e.getMessage()), e);
            }
        }
    }

    /**
     * Fields absent from the file keep whatever the no-arg constructor set, so defaults live in
     * the class itself.
     */
    public static <T> T load(Path path, Class<T> type) {
        T root = newInstance(type);
        // A missing file is created from the defaults, including parent directories, and those
        // defaults are returned without parsing.
        if (!Files.exists(path)) {
            save(root, path);
            return root;
        }

        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            ConfigLoader loader = new ConfigLoader(root, lines);
            int lineNumber = 0;

            // Multi-line block state, carried across loop iterations until the closing `"""` line.
            StringBuilder multiStr = new StringBuilder();
            boolean inMulti = false;
            String multiKey = null;

            for (String rawLine : loader.lines) {
                lineNumber++;
                String line = rawLine.trim();

                // Inside a block, lines are taken raw and untrimmed, each followed by the platform
                // line separator. Blank lines and `#` lines here are content, which is why this
                // check comes before the comment skip.
                if (inMulti) {
                    // Matches a line whose trimmed form ends in `"""`, optionally followed by
                    // whitespace and a `#` comment.
                    if (line.matches(".*\"\"\"\\s*(#.*)?")) {
                        // Text before the closing """ on that line is kept, without a line
                        // separator after it. A # comment after it is dropped.
                        String chunk = rawLine.contains("\"\"\"") ? rawLine.substring(0, rawLine.lastIndexOf("\"\"\"")) : rawLine;
                        multiStr.append(chunk);
                        // Goes through `deserializeValue` like any other value, so a String
                        // field's block is unescaped there.
                        loader.assignValue(multiKey, multiStr.toString(), lineNumber);
                        inMulti = false;
                        multiStr.setLength(0);
                    } else {
                        multiStr.append(rawLine).append(System.lineSeparator());
                    }
                    continue;
                }

                // Only whole-line comments are dropped here; trailing comments are cut further
                // down.
                if (line.isEmpty() || line.startsWith("#")) continue;

                // An unknown header does not fail: `current` falls back to the root, so the keys
                // that follow are matched against root fields.
                if (line.startsWith("[") && line.endsWith("]")) {
                    String section = line.substring(1, line.length() - 1).trim();
                    Object obj = loader.sections.get(section);
                    loader.current = (obj != null) ? obj : loader.root;
                    loader.inMap = (obj instanceof Map);
                    continue;
                }

                // The key is everything before the first `=`, so keys cannot contain `=`; lines
                // without one are skipped.
                int eq = line.indexOf('=');
                if (eq == -1) continue;

                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();

                // `"""text"""` on one line is assigned directly. Otherwise a block opens, and any
                // text after the opening quotes becomes its first line. A bare `"""`, as `save`
                // writes it, opens an empty block whose content starts on the next line.
                if (value.startsWith("\"\"\"")) {
                    if (value.length() > 3 && value.endsWith("\"\"\"")) {
                        loader.assignValue(key, value.substring(3, value.length() - 3), lineNumber);
                    } else {
                        inMulti = true;
                        multiKey = key;
                        if (value.length() > 3) multiStr.append(value.substring(3)).append(System.lineSeparator());
                    }
                    continue;
                }

                // find a trailing '#' comment that is outside quotes
                int commentIdx = -1;
                // The scan tracks escapes so that `\"` does not toggle the quote state. `"a#b" #
                // note` becomes `"a#b"`, while an unquoted `#` and everything after it is dropped.
                boolean insideQuotes = false;
                boolean isEscaped = false;

                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (isEscaped) {
                        isEscaped = false;
                        continue;
                    }
                    if (c == '\\') {
                        isEscaped = true;
                        continue;
                    }

                    if (c == '"') insideQuotes = !insideQuotes;

                    if (c == '#' && !insideQuotes) {
                        commentIdx = i;
                        break;
                    }
                }

                if (commentIdx != -1) {
                    value = value.substring(0, commentIdx).trim();
                }

                // The value still carries its quotes and escapes; those are removed in
                // `deserializeValue`.
                loader.assignValue(key, value, lineNumber);
            }

            return root;
        } catch (IOException e) {
            throw new ConfigException("Failed to read config file: " + path, e);
        }
    }

    /**
     * Builds the whole text in memory before writing, so a reflection or serializer failure leaves
     * any existing file untouched. `Files.writeString` then replaces the file's contents.
     */
    public static void save(Object obj, Path path) {
        try {
            StringBuilder sb = new StringBuilder();
            writeSection(obj, obj.getClass(), sb, "");
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ConfigException("Failed to save config to " + path, e);
        }
    }

    /**
     * Plain fields are written before any header, because `load` attaches each key line to the
     * most recent header; a header written first would capture them.
     */
    private static void writeSection(Object obj, Class<?> cls, StringBuilder sb, String prefix) throws IllegalAccessException {
        writeComments(sb, cls.getAnnotationsByType(Comment.class));

        List<Field> fields = collectFields(cls);
        List<Field> basicFields = new ArrayList<>();
        List<Field> sectionFields = new ArrayList<>();

        for (Field f : fields) {
            if (isSectionField(f) || Map.class.isAssignableFrom(f.getType())) {
                sectionFields.add(f);
            } else {
                basicFields.add(f);
            }
        }

        for (Field f : basicFields) {
            writeComments(sb, f.getAnnotationsByType(Comment.class));
            sb.append(keyOf(f)).append(" = ").append(serializeValue(f.get(obj), f));
            if (f.isAnnotationPresent(InlineComment.class))
                sb.append(" # ").append(f.getAnnotation(InlineComment.class).value());
            sb.append(System.lineSeparator());
        }

        for (Field f : sectionFields) {
            Object sub = f.get(obj);
            // Null sections and empty maps get no header. On load, `collectSections` recreates
            // them as new instances or empty `LinkedHashMap`s.
            if (sub == null || (sub instanceof Map<?, ?> map && map.isEmpty())) continue;

            sb.append(System.lineSeparator());
            writeComments(sb, f.getAnnotationsByType(Comment.class));
            if (f.isAnnotationPresent(SectionComment.class))
                sb.append("# ").append(f.getAnnotation(SectionComment.class).value()).append(System.lineSeparator());

            // With prefix `server` and key `ssl` the header is `[server.ssl]`, the same path
            // `collectSections` stores, so load can find the object again.
            String sectionPath = prefix.isEmpty() ? keyOf(f) : prefix + "." + keyOf(f);
            sb.append("[").append(sectionPath).append("]").append(System.lineSeparator());

            // Map keys are written via `toString` without quoting. Values get no field serializer
            // and are read back by `parseScalar`, so their types come from the text alone: an
            // Integer 5 returns as Long 5.
            if (sub instanceof Map<?, ?> map) {
                for (var entry : map.entrySet()) {
                    sb.append(entry.getKey()).append(" = ").append(serializeValue(entry.getValue(), null)).append(System.lineSeparator());
                }
            } else {
                // Recursion passes the runtime class of the nested value, so comments and fields
                // of a subclass instance are written.
                writeSection(sub, sub.getClass(), sb, sectionPath);
            }
        }
    }

    /**
     * The order mirrors `deserializeValue`: `null`, then field serializer, then type serializer,
     * then the built-in rules for booleans, numbers, collections and arrays, strings, enums, and
     * finally any other object's `toString`, quoted.
     */
    private static String serializeValue(Object val, Field field) {
        if (val == null) return "null";
        if (field != null) {
            String fullKey = field.getDeclaringClass().getName() + "." + field.getName();
            // Custom output is not quoted; the serializer must avoid characters such as `#` that
            // load would cut.
            if (fieldSerializers.containsKey(fullKey)) return ((Serializer<Object>) fieldSerializers.get(fullKey)).serialize(val);
        }
        if (serializers.containsKey(val.getClass())) return ((Serializer<Object>) serializers.get(val.getClass())).serialize(val);

        if (val instanceof Boolean) return val.toString();
        // Double infinity and NaN print as `Infinity` and `NaN`, which `Double.parseDouble`
        // accepts when the value is read back.
        if (val instanceof Number) return val.toString();
        if (val instanceof Collection<?> || val.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            // Array items are read through reflection, so primitive arrays are boxed one by one:
            // `int[]{1, 2}` becomes `[1, 2]`.
            List<?> list = val instanceof Collection<?> c ? new ArrayList<>(c) : IntStream.range(0, Array.getLength(val)).mapToObj(i -> Array.get(val, i)).toList();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(", ");
                // A """ block can't stand inside a one-line list, so such text is quoted with \n.
                Object item = list.get(i);
                // Items use no field serializer; a nested list becomes nested brackets, which the
                // list parser tracks by depth.
                sb.append(item instanceof String text && text.contains("\n") ? quote(text) : serializeValue(item, null));
            }
            return sb.append("]").toString();
        }

        if (val instanceof String s) {
            if (s.contains("\n")) {
                // A trailing newline is ensured so the closing """ sits on its own line. Backslashes
                // are doubled, as load unescapes the block.
                String normalized = (s.endsWith("\n") ? s : s + "\n").replace("\\", "\\\\");
                // For `a\nb` this writes `"""`, a line separator, `a\nb\n` and then `"""`. On load
                // that reads back as `a`, separator, `b`, separator.
                return "\"\"\"" + System.lineSeparator() + normalized + "\"\"\"";
            }
            return quote(s);
        }

        // Quoted only when the name contains a character that `quote` escapes or marks.
        if (val instanceof Enum<?> e) return quote(e.name());
        return quote(val.toString());
    }

    private static void writeComments(StringBuilder sb, Comment[] comments) {
        for (Comment c : comments) sb.append("# ").append(c.value()).append(System.lineSeparator());
    }

    /**
     * Raw `Serializer` casts let the `Class<?>` type be passed where `deserialize` expects
     * `Class<T>`. An unquoted `null` becomes null, which `field.set` rejects for primitive fields;
     * `assignValue` reports that as a `ConfigException`.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object deserializeValue(String raw, Class<?> type, Type genericType, Class<?> owner, String fieldName) {
        if ("null".equals(raw)) return null;
        if (owner != null && fieldName != null) {
            String fKey = owner.getName() + "." + fieldName;
            if (fieldSerializers.containsKey(fKey)) return ((Serializer) fieldSerializers.get(fKey)).deserialize(raw, type);
        }
        // Matched by the declared field type, or the element type for list items.
        if (serializers.containsKey(type)) return ((Serializer) serializers.get(type)).deserialize(raw, type);

        if (type == String.class) return unescape(raw);
        // The text is not unquoted here, so anything other than `true` in any case, including a
        // quoted `"true"`, yields false.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(raw);
        // Narrowing follows Java casts: `0x1F` gives 31, `3.7` read as Double gives 3, and `300`
        // into a byte gives 44.
        if (type == int.class || type == Integer.class) return parseNumber(raw).intValue();
        if (type == long.class || type == Long.class) return parseNumber(raw).longValue();
        if (type == double.class || type == Double.class) return parseDouble(raw);
        if (type == float.class || type == Float.class) return parseDouble(raw).floatValue();
        if (type == byte.class || type == Byte.class) return parseNumber(raw).byteValue();
        if (type == short.class || type == Short.class) return parseNumber(raw).shortValue();
        if (type.isEnum()) return parseEnum(type, raw);

        // Takes the first character after unescaping, so `"\t"` gives a tab; empty text gives
        // `'\0'`.
        if (type == char.class || type == Character.class) {
            String unescaped = unescape(raw);
            return unescaped.isEmpty() ? '\0' : unescaped.charAt(0);
        }

        if (type.isArray() || Set.class.isAssignableFrom(type)) {
            // Read as a list of the element type, then copied into the set or array.
            List<?> items = (List<?>) deserializeValue(raw, List.class, genericType, null, null);
            // Keeps file order and drops duplicates: `[1, 1, 2]` gives a set of 1 and 2.
            if (!type.isArray()) return new LinkedHashSet<>(items);
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) Array.set(array, i, items.get(i));
            return array;
        }

        // Text without surrounding brackets yields an empty list rather than an error.
        if (List.class.isAssignableFrom(type)) {
            if (!raw.startsWith("[") || !raw.endsWith("]")) return new ArrayList<>();
            String inner = raw.substring(1, raw.length() - 1).trim();
            if (inner.isEmpty()) return new ArrayList<>();

            // Only a plain class argument is used. For `List<List<X>>` the element type stays
            // String, so each inner `[...]` is kept as text.
            Class<?> elementType = String.class;
            if (genericType instanceof ParameterizedType pt) {
                Type arg = pt.getActualTypeArguments()[0];
                if (arg instanceof Class<?> argClass) elementType = argClass;
            } else if (genericType instanceof Class<?> arrayType && arrayType.isArray()) {
                elementType = arrayType.getComponentType();
            }

            List<Object> list = new ArrayList<>();
            List<String> parts = new ArrayList<>();
            // Commas split items only at bracket depth 0 and outside quotes; an escape and its
            // next character are copied through for `unescape`. `"a,b", c` splits into `"a,b"` and
            // `c`.
            int depth = 0;
            boolean quotes = false;
            boolean escaped = false;
            StringBuilder cur = new StringBuilder();

            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (escaped) {
                    escaped = false;
                    cur.append(c);
                    continue;
                }
                if (c == '\\') {
                    escaped = true;
                    cur.append(c);
                    continue;
                }

                if (c == '"') quotes = !quotes;
                if (!quotes) {
                    if (c == '[') depth++;
                    if (c == ']') depth--;
                    if (c == ',' && depth == 0) {
                        parts.add(cur.toString().trim());
                        cur.setLength(0);
                        continue;
                    }
                }
                cur.append(c);
            }
            // A trailing comma adds no empty item: `[a,]` gives one element, while `[a,,b]` gives
            // an empty middle string.
            if (!cur.isEmpty()) parts.add(cur.toString().trim());
            // Items get no owner or generic type, so only type serializers apply to them.
            for (String s : parts) list.add(deserializeValue(s, elementType, null, null, null));
            return list;
        }

        // Other types receive the raw text; if the field cannot hold a String, `field.set` in
        // `assignValue` fails and is reported with the line.
        return raw;
    }

    /**
     * Used only for map entries. `0x10` gives Long 16, `1e3` gives Double 1000.0, and quoted `"5"`
     * fails both number parses and stays the String `5`.
     */
    static Serializable parseScalar(String raw) {
        if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) return Boolean.parseBoolean(raw);
        try { return parseNumber(raw); } catch (NumberFormatException ignored) {}
        return unescape(raw);
    }

    /**
     * Underscores are removed first. Only lowercase `0x` and `0b` prefixes and a leading `#`
     * switch base, e.g. `0xFF` gives 255, `0b101` gives 5 and `1_000` gives 1000.
     */
    private static Number parseNumber(String raw) {
        String clean = raw.replace("_", "");
        try {
            if (clean.startsWith("0x")) return Long.parseLong(clean.substring(2), 16);
            if (clean.startsWith("0b")) return Long.parseLong(clean.substring(2), 2);
            if (clean.startsWith("#")) return Long.parseLong(clean.substring(1), 16);
            return Long.parseLong(clean);
        } catch (NumberFormatException e) {
            // Text that `Long` rejects, such as `2.5`, is retried as a Double; if that also fails,
            // the `NumberFormatException` propagates.
            return Double.parseDouble(clean);
        }
    }

    /**
     * Named infinities and NaN match in any case; anything else goes to `Double.parseDouble`.
     */
    private static Double parseDouble(String raw) {
        String clean = raw.replace("_", "");
        return switch (clean.toLowerCase()) {
            case "inf", "+inf" -> Double.POSITIVE_INFINITY;
            case "-inf" -> Double.NEGATIVE_INFINITY;
            case "nan" -> Double.NaN;
            default -> Double.parseDouble(clean);
        };
    }

    /**
     * The exact constant name is tried first, then a case-insensitive match, so `red` finds `RED`.
     * If neither matches, the original exception is rethrown.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> E parseEnum(Class<?> type, String raw) {
        String clean = unescape(raw);
        try {
            return Enum.valueOf((Class<E>) type, clean);
        } catch (IllegalArgumentException e) {
            for (E val : ((Class<E>) type).getEnumConstants()) if (val.name().equalsIgnoreCase(clean)) return val;
            throw e;
        }
    }

    /**
     * `setAccessible` allows private no-arg constructors. A missing constructor or one that throws
     * is reported as a `ConfigException`.
     */
    static <T> T newInstance(Class<T> cls) {
        try {
            var c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new ConfigException("No-args constructor needed: " + cls.getName(), e);
        }
    }

    static String keyOf(Field f) {
        Key k = f.getAnnotation(Key.class);
        return k != null ? k.value() : f.getName();
    }

    /**
     * Linear search over the cached sorted list, returning the first match; with duplicate keys
     * the one sorted first wins.
     */
    static Field findField(Class<?> cls, String key) {
        for (Field f : collectFields(cls)) {
            if (keyOf(f).equals(key)) return f;
        }
        return null;
    }

    /**
     * Any type that is not scalar, List, Set, array or Map, and has no registered type or field
     * serializer, is treated as a nested section.
     */
    static boolean isSectionField(Field field) {
        // The result depends on the current registries and is not cached, so registering a
        // serializer later changes how the same field is treated in later loads and saves.
        Class<?> type = field.getType();
        return !type.isPrimitive() && !type.isEnum() && !type.isArray() &&
                type != String.class && type != Character.class &&
                !Number.class.isAssignableFrom(type) && type != Boolean.class &&
                !List.class.isAssignableFrom(type) && !Set.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type) &&
                !serializers.containsKey(type) && !fieldSerializers.containsKey(field.getDeclaringClass().getName() + "." + field.getName());
    }

    /**
     * Plain text such as `hello` is left bare. Quotes are added when the text is empty, has edge
     * spaces, is an escaped or structural character, or is a reserved word; `C:\x` becomes
     * `"C:\\x"`.
     */
    private static String quote(String value) {
        if (value == null) return "null";
        StringBuilder sb = new StringBuilder();
        boolean needsQuoting = false;

        // The reserved words are quoted so that the `null` check in `deserializeValue` and the
        // boolean check in `parseScalar` read them back as text.
        if (value.isEmpty() || value.startsWith(" ") || value.endsWith(" ") || value.equalsIgnoreCase("null") ||
                value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            needsQuoting = true;
        }

        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> { sb.append("\\\\"); needsQuoting = true; }
                case '"'  -> { sb.append("\\\""); needsQuoting = true; }
                case '\n' -> { sb.append("\\n"); needsQuoting = true; }
                case '\t' -> { sb.append("\\t"); needsQuoting = true; }
                case '\r' -> { sb.append("\\r"); needsQuoting = true; }
                case '\b' -> { sb.append("\\b"); needsQuoting = true; }
                case '\f' -> { sb.append("\\f"); needsQuoting = true; }
                // These characters stay as they are but force quotes, because the comment scan in
                // `load` and the list splitter skip quoted text.
                case '=', '#', ',', '[', ']' -> { sb.append(c); needsQuoting = true; }
                default -> sb.append(c);
            }
        }
        return needsQuoting ? "\"" + sb + "\"" : sb.toString();
    }

    /**
     * Strips one pair of surrounding quotes only when both are present, then resolves escapes.
     * Text without a backslash returns early.
     */
    private static String unescape(String raw) {
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length() - 1);
        }

        int idx = raw.indexOf('\\');
        if (idx == -1) {
            return raw;
        }
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A backslash at the very end has no next character and is kept as-is. An unknown
            // escape such as `\q` keeps just `q`.
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(++i);
                switch (next) {
                    case 'n'  -> sb.append('\n');
                    case 't'  -> sb.append('\t');
                    case 'r'  -> sb.append('\r');
                    case 'b'  -> sb.append('\b');
                    case 'f'  -> sb.append('\f');
                    case '"'  -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case 'u'  -> {
                        if (i + 4 < raw.length()) {
                            try {
                                sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                                i += 4;
                            } catch (NumberFormatException e) {
                                sb.append("\\u");
                            }
                        } else {
                            sb.append("\\u");
                        }
                    }
                    default -> sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
