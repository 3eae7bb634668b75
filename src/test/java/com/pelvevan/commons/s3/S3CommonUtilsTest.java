/*
 * Tests S3CommonUtils' line filter and its upload gate. The params helper enables filtering with
 * the single restricted word password and the given filter type.
 */
package com.pelvevan.commons.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevan.commons.s3.model.FilterType;
import com.pelvevan.commons.s3.model.LogParams;
import com.pelvevan.commons.s3.model.LogType;

import java.util.List;

import org.junit.jupiter.api.Test;

class S3CommonUtilsTest {

	/**
	 * A line that still holds a restricted word after filtering is replaced by this whole text.
	 */
	private static final String RESTRICTED = "###### (Restricted Content) ######";

	private static LogParams params(FilterType filterType) {
		LogParams params = new LogParams();
		params.setIsEnabled(true);
		params.setFilterType(filterType);
		params.setRestrictedWords(List.of("password"));
		return params;
	}

	@Test
	void filterContent() {
		// REMOVE replaces every line containing the word and keeps the other lines and the
		// newlines between them.
		assertEquals("ok\n" + RESTRICTED + "\nfine",
				S3CommonUtils.filterContent("ok\nmy password x\nfine", params(FilterType.REMOVE)));
		// MASK hides only the content of a tag named after the word, while a bare mention still
		// costs the whole line.
		assertEquals("a <password>######</password> b\n" + RESTRICTED, S3CommonUtils
				.filterContent("a <password>secret</password> b\nthe password is x", params(FilterType.MASK)));
		// Empty lines and a trailing newline pass through unchanged.
		assertEquals("a\n\nb\n", S3CommonUtils.filterContent("a\n\nb\n", params(FilterType.MASK)));
		LogParams unrestricted = params(FilterType.MASK);
		unrestricted.setRestrictedWords(null);
		// With no restricted words, the text is returned as it is.
		assertEquals("my password\n", S3CommonUtils.filterContent("my password\n", unrestricted));
	}

	@Test
	void isUploadEnabled() {
		LogParams params = params(null);
		params.setEnabledLogTypes(List.of(LogType.BOOKING));
		// A BOOKING log is uploaded and an ALL log is refused, because only BOOKING is enabled; a
		// non-log file is not gated by log type at all.
		assertTrue(S3CommonUtils.isUploadEnabled(params, "web_BOOKING.log"));
		assertFalse(S3CommonUtils.isUploadEnabled(params, "web_ALL.log"));
		assertTrue(S3CommonUtils.isUploadEnabled(params, "a.png"));
	}
}
