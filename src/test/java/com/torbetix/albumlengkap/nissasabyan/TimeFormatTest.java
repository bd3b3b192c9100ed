/*
 * Checks that TimeFormat.format gives m:ss up to one millisecond before an hour, h:mm:ss from one
 * hour on, and 0:00 for negative input.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest
{
	@Test public void switchesToHoursAtOneHourAndReadsNegativeAsZero()
	{
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("0:00", TimeFormat.format(-1));
	}
}
