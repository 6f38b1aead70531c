/*
 * Checks that IdCardParser.parse reads the ten fixed-width fields of a text block into ID_ keys.
 * It also checks that names are added for known gender and nation codes, and that a map passed in
 * is filled and returned.
 */
package com.renletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IdCardParserTest {
    /**
     * The 256-byte text block: each field padded with spaces to its length, in UCS-2 LE.
     */
    static byte[] block(String... fields) {
        // The widths sum to 128 characters, which is 256 bytes in UTF-16LE. This holds only while
        // no field is longer than its width, because %-Ns pads but never cuts.
        int[] lengths = { 15, 1, 2, 8, 35, 18, 15, 8, 8, 18 };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lengths.length; i++) {
            text.append(String.format("%-" + lengths[i] + "s", fields[i]));
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    @Test
    public void readsTheFieldsAndNamesTheCodes() {
        // Gender 2 should be named 女 and nation 03 should be named 回族. Field values come back with
        // their padding spaces removed.
        Map info = IdCardParser.parse(block("李四", "2", "03", "19851231", "上海市黄浦区1号", "31010119851231002X",
                "上海市公安局", "20150101", "20350101", "新址"), null);
        String[][] expected = { { "ID_NAME", "李四" }, { "ID_GENDER_NAME", "女" }, { "ID_NATION_NAME", "回族" }, { "ID_BIRTHDAY", "19851231" }, { "ID_ADDRESS", "上海市黄浦区1号" },
                { "ID_NUMBER", "31010119851231002X" }, { "ID_ASSIGN_ORG", "上海市公安局" },
                { "ID_VALID_FROM", "20150101" }, { "ID_VALID_TO", "20350101" }, { "ID_ADDRESS_NEW", "新址" } };
        for (String[] field : expected) {
            assertEquals(field[0], field[1], info.get(field[0]));
        }

        // unknown codes: no names; the caller's map is filled and returned
        Map given = new HashMap();
        assertSame(given, IdCardParser.parse(block("王五", "5", "99", "", "", "", "", "", "", ""), given));
        assertNull(given.get("ID_GENDER_NAME"));
        assertNull(given.get("ID_NATION_NAME"));
    }
}
