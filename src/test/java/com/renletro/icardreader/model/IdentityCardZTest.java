/*
 * Checks that formatBirth turns yyyyMMdd into the 年月日 form, and that formatPeriod joins dotted
 * dates with a dash and keeps 长期 as the end.
 */
package com.renletro.icardreader.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdentityCardZTest {
    @Test
    public void formatsBirthAndPeriod() {
        IdentityCardZ card = new IdentityCardZ();
        assertEquals("1990年01月15日", card.formatBirth("19900115"));
        assertEquals("2020.01.01-2040.01.01", card.formatPeriod("20200101", "20400101"));
        assertEquals("2020.01.01-长期", card.formatPeriod("20200101", "长期"));
    }
}
