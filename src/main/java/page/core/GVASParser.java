/*
 * Recovers typed property values from a binary save blob by scanning for text. scanAllStrings
 * collects runs of printable ASCII with their offsets, and parse treats each adjacent pair whose
 * second string ends in "Property" as a name followed by a type name. From the end of the type
 * name it reads a little-endian 32-bit size, then takes the value from fixed distances: bools are
 * decoded in parse, while int, float and string go through parseValueByType. Decoded values become
 * PropertyValue entries, and PropertyDebugInfo records offsets and raw bytes; both lists return in
 * a ParseResult. The parser has no fields, so one instance can be reused.
 */
package page.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GVASParser {

    // 扫描出的可打印字符串及其偏移
    public static class StringEntry {
        /**
         * Offset of the run's first byte; because runs are pure ASCII, offset plus text length is
         * the byte just past the run.
         */
        int offset; // 字符串起始偏移量
        String text; // 字符串内容

        public StringEntry(int offset, String text) {
            this.offset = offset;
            this.text = text;
        }
    }

    // 属性值对象
    public static class PropertyValue {
        public String name;
        public String type;
        public String value;

        public PropertyValue(String name, String type, String value) {
            this.name = name;
            // Only four type names map to short forms and any other becomes "unknown"; a null type
            // would throw from the switch, but parse only passes scanned text.
            this.type = PropertyValue.shortType(type);
            this.value = value;
        }

        private static String shortType(String type) {
            switch (type) {
                case "IntProperty":
                    return "int";
                case "BoolProperty":
                    return "bool";
                case "FloatProperty":
                    return "float";
                case "StrProperty":
                    return "str";
                default:
                    return "unknown";
            }
        }

        @Override
        public String toString() {
            return name + ":" + type + "=" + value;
        }
    }

    public static class PropertyDebugInfo {
        public String name;
        public String type;
        /**
         * parse fills this with sizePos, one byte past the type name's end.
         */
        public int typeEndPos;
        public int size;
        public int dataPos;
        public String rawHex;
        public String parsedValue;

        public PropertyDebugInfo(String name, String type, int typeEndPos,
                                 int size, int dataPos, byte[] rawData, String parsedValue) {
            this.name = name;
            this.type = type;
            this.typeEndPos = typeEndPos;
            this.size = size;
            this.dataPos = dataPos;
            // The raw bytes are turned into hex text here, and the array is not kept.
            this.rawHex = GVASParser.bytesToHex(rawData);
            this.parsedValue = parsedValue;
        }

        @Override
        public String toString() {
            return String.format(
                "属性: %s (%s)\n" +
                "类型名结束偏移: 0x%04X\n" +
                "size: %d\n" +
                "数据起始尝试偏移: 0x%04X\n" +
                "原始字节(前16): %s\n" +
                "解析值: %s",
                name, type, typeEndPos, size, dataPos, rawHex,
                parsedValue == null ? "【无】" : parsedValue
            );
        }
    }

    public static class ParseResult {
        public List<PropertyValue> values;
        public List<PropertyDebugInfo> debugInfos;

        public ParseResult(List<PropertyValue> values, List<PropertyDebugInfo> debugInfos) {
            this.values = values;
            this.debugInfos = debugInfos;
        }
    }

    // 辅助方法：字节数组转十六进制字符串
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a byte prints its unsigned value as two digits; e.g. {0x01, (byte)0xFF}
            // gives "01 FF " with a trailing space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    // 判断字符串是否为属性类型名
    private boolean isPropertyType(String s) {
        return s.endsWith("Property");
    }

    // 判断是否为合法属性名（过滤乱码/短串）
    private boolean isValidPropertyName(String name) {
        // Requires at least two characters and a letter or digit first, which rejects runs
        // starting with punctuation or a space.
        if (name == null || name.length() < 2) return false;
        char c = name.charAt(0);
        return Character.isLetterOrDigit(c);
    }

    // 根据类型与偏移解析值
    private String parseValueByType(byte[] data, int offset, String type) {
        // Returns null when the offset is past the end, the type is not one of the three handled
        // here, or the bytes run out; bool values are decoded in parse instead.
        if (offset >= data.length) return null;

        try {
            switch (type) {
                case "StrProperty":
                    if (offset + 4 > data.length) return null;
                    // A string is a little-endian 32-bit byte count followed by that many bytes
                    // read as UTF-8; a count of zero or less, or one reaching past the data, gives
                    // null.
                    int strLen = ByteBuffer.wrap(data, offset, 4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                    if (strLen > 0 && offset + 4 + strLen <= data.length) {
                        String val = new String(data, offset + 4, strLen,
                            StandardCharsets.UTF_8).trim();
                        return val.endsWith("\0") ? val.substring(0, val.length() - 1) : val;
                    }
                    break;

                case "IntProperty":
                    if (offset + 4 <= data.length) {
                        return String.valueOf(
                            ByteBuffer.wrap(data, offset, 4)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .getInt()
                        );
                    }
                    break;

                case "FloatProperty":
                    if (offset + 4 <= data.length) {
                        return String.valueOf(
                            ByteBuffer.wrap(data, offset, 4)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .getFloat()
                        );
                    }
                    break;

                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    // 扫描所有字符串（>= minLength）
    private List<StringEntry> scanAllStrings(byte[] data, int minLength) {
        List<StringEntry> strings = new ArrayList<>();
        int start = -1;

        for (int i = 0; i < data.length; i++) {
            byte b = data[i];

            // Java bytes are signed, so values of 128 and above are negative and end a run just
            // like control bytes; only 32 to 126 extend it.
            if (b >= 32 && b <= 126) {
                if (start == -1) start = i;
            } else {
                if (start != -1) {
                    // A run is kept when a non-printable byte ends it and it is long enough; e.g.
                    // bytes 'A','B',0 starting at offset 10 give the entry (10, "AB").
                    int len = i - start;
                    if (len >= minLength) {
                        String str = new String(data, start, len, StandardCharsets.US_ASCII);
                        strings.add(new StringEntry(start, str));
                    }
                    start = -1;
                }
            }
        }

        // 处理尾部
        if (start != -1) {
            // Without this step, a run that reaches the last byte would be lost, because no
            // non-printable byte follows it.
            int len = data.length - start;
            if (len >= minLength) {
                String str = new String(data, start, len, StandardCharsets.US_ASCII);
                strings.add(new StringEntry(start, str));
            }
        }

        return strings;
    }

    // 主解析流程
    public ParseResult parse(byte[] gvasData) {
        List<PropertyValue> results = new ArrayList<>();
        List<PropertyDebugInfo> debugInfos = new ArrayList<>();

        try {
            // Runs of two or more characters are kept, matching the minimum length
            // isValidPropertyName asks for.
            List<StringEntry> allStrings = scanAllStrings(gvasData, 2);

            // Only neighbours i and i+1 are paired, so a name matches only when no other run of
            // two or more printable bytes lies between it and its type; an empty list makes the
            // bound negative and skips the loop.
            for (int i = 0; i < allStrings.size() - 1; i++) {
                StringEntry nameEntry = allStrings.get(i);
                StringEntry typeEntry = allStrings.get(i + 1);

                if (!isValidPropertyName(nameEntry.text)) continue;
                if (!isPropertyType(typeEntry.text)) continue;

                // One byte per character, so this is the offset just past the type name; e.g.
                // "IntProperty" at offset 100 ends at 111.
                int typeEndOffset = typeEntry.offset + typeEntry.text.length();

                // 结构：[typeEnd][\0][size(4)]
                int sizePos = typeEndOffset + 1;
                int dataStartAfterSize = typeEndOffset + 5;

                // Makes sure the four size bytes at typeEnd+1 to typeEnd+4 exist before ByteBuffer
                // reads them; with typeEnd 111 the data must be at least 116 bytes long.
                if (dataStartAfterSize > gvasData.length) continue;

                // For bool the size selects the layout below; for the other types it is only
                // recorded in the debug entry.
                int size = ByteBuffer.wrap(gvasData, sizePos, 4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
                
                // 按类型解析：bool 由 size 与其后一字节决定，其余类型值位于 size 之后再偏移 5 字节处
                switch (typeEntry.text) {
                    case "BoolProperty":
                        // Size 0, as bools are written, keeps the value in the byte after the
                        // 4-byte array index (typeEndOffset + 9). Size 1 means the next byte
                        // holds the value. Any other size produces a debug entry but no value.
                        if (size == 0) {
                            // When the byte at typeEnd+9 is missing, the value is reported as
                            // false rather than skipped.
                            String bv = String.valueOf(typeEndOffset + 9 < gvasData.length
                                    && gvasData[typeEndOffset + 9] != 0);
                            results.add(new PropertyValue(nameEntry.text, typeEntry.text, bv));
                            debugInfos.add(new PropertyDebugInfo(nameEntry.text, typeEntry.text,
                                    sizePos, size, dataStartAfterSize, new byte[0], bv));
                        } else if (size == 1) {
                            // size 之后紧跟的一个字节为 bool 值
                            if (dataStartAfterSize < gvasData.length) {
                                boolean b = gvasData[dataStartAfterSize] != 0;
                                results.add(new PropertyValue(nameEntry.text, typeEntry.text,
                                        String.valueOf(b)));
                                // Keeps up to 16 raw bytes, from the value byte up to typeEnd+21,
                                // for debugging.
                                debugInfos.add(new PropertyDebugInfo(nameEntry.text, typeEntry.text,
                                        sizePos, size, dataStartAfterSize, Arrays.copyOfRange(gvasData, dataStartAfterSize,
                                                Math.min(typeEndOffset + 21, gvasData.length)),
                                        String.valueOf(b)));
                            } else {
                                debugInfos.add(new PropertyDebugInfo(nameEntry.text, typeEntry.text,
                                        sizePos, size, dataStartAfterSize, new byte[0], "【数据不足】"));
                            }
                        } else {
                            debugInfos.add(new PropertyDebugInfo(nameEntry.text, typeEntry.text,
                                    sizePos, size, dataStartAfterSize, new byte[0], "【异常size】"));
                        }
                        break;

                    case "StrProperty":
                    case "IntProperty":
                    case "FloatProperty":
                        // The value is read ten bytes past the type name's end. With typeEnd 111
                        // the value is read at 121, and the raw bytes 121 to 136, at most 16, are
                        // kept.
                        int corrected = typeEndOffset + 5 + 5;
                        // A value position at or past the end produces neither a value nor a debug
                        // entry.
                        if (corrected < gvasData.length) {
                            int valueEnd2 = typeEndOffset + 26;
                            byte[] rawData2 = Arrays.copyOfRange(gvasData, corrected,
                                    Math.min(valueEnd2, gvasData.length));
                            String parsed = parseValueByType(gvasData, corrected, typeEntry.text);
                            // The debug entry is added even when decoding fails, and the null
                            // parsed value shows as the placeholder text.
                            if (parsed != null) {
                                results.add(new PropertyValue(nameEntry.text, typeEntry.text, parsed));
                            }
                            debugInfos.add(new PropertyDebugInfo(nameEntry.text, typeEntry.text,
                                    sizePos, size, corrected, rawData2, parsed));
                        }
                        break;

                    // Other property types still match as pairs but produce no output.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // 解析异常时返回已解析的部分结果
        }

        // Both lists are always non-null, possibly empty, and keep whatever was added before any
        // exception.
        return new ParseResult(results, debugInfos);
    }
}
