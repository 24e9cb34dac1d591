/*
 * Reads the R.java that aapt generated as plain text and collects every field of the committed R's
 * nested classes by reflection. It then walks the text with one pattern, checking each int and
 * int[] constant that aapt wrote against the field with the same type and name. Only the direction
 * from aapt to the committed R is checked; fields that aapt did not write are not examined.
 */
package com.zenrivo.watchcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * The committed R and the R.java that aapt wrote to target/aapt-r agree: every resource that aapt
 * compiled from res/ has the id that the code was compiled against (public.xml pins them).
 */
public class RClassMatchesAaptTest {

    /**
     * The alternatives fill different groups: 1 for a nested class header, 2 and 3 for an int
     * constant in hex or decimal, and 4 and 5 for an int array with its element list.
     */
    private static final Pattern ENTRY = Pattern.compile(
            "class (\\w+) \\{|public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);"
                    + "|public static final int\\[\\] (\\w+) = \\{([^}]*)\\}");

    @Test
    public void everyCompiledResourceHasItsCommittedId() throws Exception {
        // The system property aapt.r.java can point to another file.
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.r.java",
                "target/aapt-r/R.java"))), StandardCharsets.UTF_8);
        Map<String, Object> hand = new HashMap<>();
        for (Class<?> inner : R.class.getDeclaredClasses()) {
            for (Field f : inner.getDeclaredFields()) {
                // Keys look like "id.show_account"; get(null) works because R's fields are static.
                hand.put(inner.getSimpleName() + "." + f.getName(), f.get(null));
            }
        }
        String type = null;
        Matcher m = ENTRY.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                // Records the nested class that the constants after it belong to.
                type = m.group(1);
            } else if (m.group(2) != null) {
                Object mine = hand.get(type + "." + m.group(2));
                assertNotNull("aapt compiled " + type + "." + m.group(2) + ", which R.java lacks", mine);
                // Integer.decode reads both hex and decimal, and the result is compared with the
                // boxed Integer taken from reflection.
                assertEquals(type + "." + m.group(2), Integer.decode(m.group(3)), mine);
            } else {
                // Trimming each part and dropping empty ones lets an empty array or a trailing
                // comma parse.
                int[] values = Arrays.stream(m.group(5).split(",")).map(String::trim).filter(v -> !v.isEmpty())
                        .mapToInt(Integer::decode).toArray();
                assertArrayEquals(type + "." + m.group(4), values, (int[]) hand.get(type + "." + m.group(4)));
            }
        }
    }
}
