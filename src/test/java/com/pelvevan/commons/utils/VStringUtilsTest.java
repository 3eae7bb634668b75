/*
 * Checks that findFirstMatch returns the first regex match, and nothing for a blank or zero-length
 * match.
 */
package com.pelvevan.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VStringUtilsTest {

	@Test
	void findFirstMatch() {
		assertEquals("12", VStringUtils.findFirstMatch("\\d+", "ab12cd34").get());
		assertTrue(VStringUtils.findFirstMatch(" ", "a b").isEmpty());
		// Both the blank match above and this zero-length match give an empty Optional.
		assertTrue(VStringUtils.findFirstMatch("x*", " ").isEmpty());
	}
}
