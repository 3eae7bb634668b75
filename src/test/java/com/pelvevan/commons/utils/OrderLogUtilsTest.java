/*
 * Tests pulling an FMN order reference out of log text and building a log entry joined by a
 * separator and ending in a divider.
 */
package com.pelvevan.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class OrderLogUtilsTest {

	@Test
	void extractOrderReference() {
		assertEquals("FMN12X9", OrderLogUtils.extractOrderReference("order FMN12X9 failed", null));
		// When the second argument holds a reference, it wins over one in the first.
		assertEquals("FMN7A", OrderLogUtils.extractOrderReference("order FMN12X9 failed", "ref FMN7A"));
		assertNull(OrderLogUtils.extractOrderReference("FMN123", null));
		// Empty text gives an empty string, not null.
		assertEquals("", OrderLogUtils.extractOrderReference("", null));
	}

	@Test
	void buildData() {
		String divider = "\r\n-----------------------------------------------------------\r\n";
		// The logger name and then the message follow the last separators.
		String data = OrderLogUtils.buildData("m", LoggerFactory.getLogger("L"), null, null, "|");
		assertTrue(data.endsWith("|L|m" + divider), data);
		// With no message and no logger, the third argument alone follows the last separator.
		assertTrue(OrderLogUtils.buildData(null, null, "a", null, "|").endsWith("|a" + divider));
	}
}
