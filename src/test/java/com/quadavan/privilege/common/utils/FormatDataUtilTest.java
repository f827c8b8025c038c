/*
 * Checks FormatDataUtil's date, time and duration strings in the default time zone.
 */
package com.quadavan.privilege.common.utils;

import com.quadavan.privilege.AppTestBase;

import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

public class FormatDataUtilTest extends AppTestBase {

    @Test
    public void formatsDaysTimesAndDurations() {
        // GregorianCalendar months start at 0, so month 2 is March. The 59 seconds show that
        // getTimeStr drops seconds instead of rounding.
        long millis = new GregorianCalendar(2017, 2, 8, 14, 5, 59).getTimeInMillis();
        assertEquals("2017-03-08 14:05", FormatDataUtil.getTimeStr(millis));
        assertEquals("2017-03-08", FormatDataUtil.getDateStr(millis));
        // 125 minutes 59 seconds gives 2 hours 5 minutes: the seconds are truncated. Under an
        // hour, as in 59 minutes, no hour part appears.
        assertEquals("2小时5分钟", FormatDataUtil.getDurationStr((125 * 60 + 59) * 1000L));
        assertEquals("59分钟", FormatDataUtil.getDurationStr(59 * 60 * 1000L));
    }
}
