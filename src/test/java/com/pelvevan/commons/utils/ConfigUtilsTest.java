/*
 * Checks that ConfigUtils.getConfig returns null for a key the configuration does not hold.
 */
package com.pelvevan.commons.utils;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvevan.commons.kafka.model.KafkaConfiguration;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {

	@Test
	void absentKeyGivesNull() {
		assertNull(ConfigUtils.getConfig(KafkaConfiguration.class, "ABSENT"));
	}
}
