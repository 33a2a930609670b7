// Engine stand-in: the value tree behind cz.dorvezo.ali.Json, Json.Array and Json.Dict (the engine's
// JSON values), with the JSON text parser and printer. Objects keep their keys in insertion order.
package cz.dorvezo.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One JSON value. The shadows of Json, Json.Array and Json.Dict point at these nodes; a view handed
 * out by a container points at the container's own node, so writes through it reach the container.
 */
final class JsonNode {
    static final int NULL = 0;
    static final int STRING = 1;
    static final int ARRAY = 2;
    static final int DICT = 3;
    static final int BOOL = 4;
    static final int INT = 5;
    static final int DOUBLE = 6;

    private static final int MAX_DEPTH = 512;

    int type = NULL;
    String string;
    boolean bool;
    long integer;
    double real;
    ArrayList<JsonNode> array;
    LinkedHashMap<String, JsonNode> dict;

    static JsonNode newArray() {
        JsonNode n = new JsonNode();
        n.setType(ARRAY);
        return n;
    }

    static JsonNode newDict() {
        JsonNode n = new JsonNode();
        n.setType(DICT);
        return n;
    }

    /** Resets to an empty value of the type; false when the type is unknown. */
    boolean setType(int newType) {
        if (newType < NULL || newType > DOUBLE)
            return false;
        clear();
        type = newType;
        switch (newType) {
            case STRING: string = ""; break;
            case ARRAY: array = new ArrayList<>(); break;
            case DICT: dict = new LinkedHashMap<>(); break;
            default: break;
        }
        return true;
    }

    private void clear() {
        string = null;
        bool = false;
        integer = 0;
        real = 0;
        array = null;
        dict = null;
    }

    void setString(String value) {
        if (value == null) {
            setType(NULL);
            return;
        }
        setType(STRING);
        string = value;
    }

    void setBool(boolean value) {
        setType(BOOL);
        bool = value;
    }

    void setLong(long value) {
        setType(INT);
        integer = value;
    }

    void setDouble(double value) {
        setType(DOUBLE);
        real = value;
    }

    /** Takes a deep copy of another node's value (safe when other is this node or inside it). */
    void assign(JsonNode other) {
        if (other == null) {
            setType(NULL);
            return;
        }
        JsonNode copy = other.deepCopy();
        clear();
        type = copy.type;
        string = copy.string;
        bool = copy.bool;
        integer = copy.integer;
        real = copy.real;
        array = copy.array;
        dict = copy.dict;
    }

    JsonNode deepCopy() {
        JsonNode n = new JsonNode();
        n.type = type;
        n.string = string;
        n.bool = bool;
        n.integer = integer;
        n.real = real;
        if (array != null) {
            n.array = new ArrayList<>(array.size());
            for (JsonNode e : array)
                n.array.add(e.deepCopy());
        }
        if (dict != null) {
            n.dict = new LinkedHashMap<>();
            for (Map.Entry<String, JsonNode> e : dict.entrySet())
                n.dict.put(e.getKey(), e.getValue().deepCopy());
        }
        return n;
    }

    boolean deepEquals(JsonNode o) {
        if (o == this)
            return true;
        if (o == null || o.type != type)
            return false;
        switch (type) {
            case STRING: return string.equals(o.string);
            case BOOL: return bool == o.bool;
            case INT: return integer == o.integer;
            case DOUBLE: return Double.compare(real, o.real) == 0;
            case ARRAY: {
                if (array.size() != o.array.size())
                    return false;
                for (int i = 0; i < array.size(); ++i)
                    if (!array.get(i).deepEquals(o.array.get(i)))
                        return false;
                return true;
            }
            case DICT: {
                if (dict.size() != o.dict.size())
                    return false;
                for (Map.Entry<String, JsonNode> e : dict.entrySet()) {
                    JsonNode other = o.dict.get(e.getKey());
                    if (other == null || !e.getValue().deepEquals(other))
                        return false;
                }
                return true;
            }
            default: return true;
        }
    }

    int deepHash() {
        switch (type) {
            case STRING: return string.hashCode();
            case BOOL: return Boolean.hashCode(bool);
            case INT: return Long.hashCode(integer);
            case DOUBLE: return Double.hashCode(real);
            case ARRAY: {
                int h = 1;
                for (JsonNode e : array)
                    h = 31 * h + e.deepHash();
                return h;
            }
            case DICT: {
                int h = 7;
                for (Map.Entry<String, JsonNode> e : dict.entrySet())
                    h += e.getKey().hashCode() ^ e.getValue().deepHash();
                return h;
            }
            default: return 0;
        }
    }

    /**
     * The value at a '/'-separated path of object keys and array indexes ("a/0/b"); the empty path
     * is this node. Null when a step is missing.
     */
    JsonNode at(String path) {
        if (path == null)
            return null;
        JsonNode n = this;
        for (String step : path.split("/")) {
            if (step.isEmpty())
                continue;
            if (n.type == DICT) {
                n = n.dict.get(step);
            } else if (n.type == ARRAY) {
                int index;
                try {
                    index = Integer.parseInt(step);
                } catch (NumberFormatException e) {
                    return null;
                }
                n = index >= 0 && index < n.array.size() ? n.array.get(index) : null;
            } else {
                return null;
            }
            if (n == null)
                return null;
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Printing

    String toJson(boolean sortKeys) {
        StringBuilder sb = new StringBuilder();
        write(sb, sortKeys);
        return sb.toString();
    }

    private void write(StringBuilder sb, boolean sortKeys) {
        switch (type) {
            case STRING: quote(sb, string); break;
            case BOOL: sb.append(bool); break;
            case INT: sb.append(integer); break;
            case DOUBLE:
                if (Double.isNaN(real) || Double.isInfinite(real))
                    sb.append("null");
                else
                    sb.append(real);
                break;
            case ARRAY: {
                sb.append('[');
                for (int i = 0; i < array.size(); ++i) {
                    if (i > 0)
                        sb.append(',');
                    array.get(i).write(sb, sortKeys);
                }
                sb.append(']');
                break;
            }
            case DICT: {
                sb.append('{');
                Map<String, JsonNode> entries = sortKeys ? new TreeMap<>(dict) : dict;
                boolean first = true;
                for (Map.Entry<String, JsonNode> e : entries.entrySet()) {
                    if (!first)
                        sb.append(',');
                    first = false;
                    quote(sb, e.getKey());
                    sb.append(':');
                    e.getValue().write(sb, sortKeys);
                }
                sb.append('}');
                break;
            }
            default: sb.append("null"); break;
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing

    /** Parses JSON text; null when the text is not one well-formed JSON value. */
    static JsonNode parse(String text) {
        if (text == null)
            return null;
        Parser p = new Parser(text);
        try {
            p.skipSpace();
            if (p.pos < text.length() && text.charAt(p.pos) == '\uFEFF') {
                p.pos++;
                p.skipSpace();
            }
            JsonNode n = p.value(0);
            p.skipSpace();
            if (p.pos != text.length())
                return null;
            return n;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                    pos++;
                else
                    break;
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + pos);
        }

        void expect(String word) {
            if (!s.startsWith(word, pos))
                throw error();
            pos += word.length();
        }

        JsonNode value(int depth) {
            if (depth > MAX_DEPTH)
                throw error();
            skipSpace();
            if (pos >= s.length())
                throw error();
            char c = s.charAt(pos);
            JsonNode n = new JsonNode();
            switch (c) {
                case '{': {
                    pos++;
                    n.setType(DICT);
                    skipSpace();
                    if (s.charAt(pos) == '}') {
                        pos++;
                        return n;
                    }
                    while (true) {
                        skipSpace();
                        if (s.charAt(pos) != '"')
                            throw error();
                        String key = string();
                        skipSpace();
                        if (s.charAt(pos++) != ':')
                            throw error();
                        n.dict.put(key, value(depth + 1));
                        skipSpace();
                        char d = s.charAt(pos++);
                        if (d == '}')
                            return n;
                        if (d != ',')
                            throw error();
                    }
                }
                case '[': {
                    pos++;
                    n.setType(ARRAY);
                    skipSpace();
                    if (s.charAt(pos) == ']') {
                        pos++;
                        return n;
                    }
                    while (true) {
                        n.array.add(value(depth + 1));
                        skipSpace();
                        char d = s.charAt(pos++);
                        if (d == ']')
                            return n;
                        if (d != ',')
                            throw error();
                    }
                }
                case '"':
                    n.setString(string());
                    return n;
                case 't':
                    expect("true");
                    n.setBool(true);
                    return n;
                case 'f':
                    expect("false");
                    n.setBool(false);
                    return n;
                case 'n':
                    expect("null");
                    return n;
                default:
                    return number();
            }
        }

        String string() {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': {
                        if (pos + 4 > s.length())
                            throw error();
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error();
                        }
                        pos += 4;
                        break;
                    }
                    default: throw error();
                }
            }
        }

        JsonNode number() {
            int start = pos;
            boolean real = false;
            if (pos < s.length() && s.charAt(pos) == '-')
                pos++;
            int digits = digits();
            if (digits == 0 || (digits > 1 && s.charAt(pos - digits) == '0'))
                throw error();
            if (pos < s.length() && s.charAt(pos) == '.') {
                pos++;
                real = true;
                if (digits() == 0)
                    throw error();
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                real = true;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
                    pos++;
                if (digits() == 0)
                    throw error();
            }
            String text = s.substring(start, pos);
            JsonNode n = new JsonNode();
            if (!real) {
                try {
                    n.setLong(Long.parseLong(text));
                    return n;
                } catch (NumberFormatException e) {
                    // Out of the 64-bit range: kept as a double.
                }
            }
            n.setDouble(Double.parseDouble(text));
            return n;
        }

        private int digits() {
            int count = 0;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
                count++;
            }
            return count;
        }
    }

    /** Removes the half-open range [from, to) of an array node. */
    void removeRange(int from, int to) {
        if (from < 0 || to > array.size() || from > to)
            throw new IndexOutOfBoundsException("range " + from + ".." + to + " of " + array.size());
        array.subList(from, to).clear();
    }
}
