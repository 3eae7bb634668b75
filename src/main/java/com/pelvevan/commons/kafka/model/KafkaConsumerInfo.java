/*
 * Holds one consumer's topic, group and client settings as plain strings, with Lombok generating
 * accessors, equals and hashCode.
 */
package com.pelvevan.commons.kafka.model;

import lombok.Data;

@Data
public class KafkaConsumerInfo {
	private String topic;
	private String groupId;
	private String consumer;
	/**
	 * Text, not boolean.
	 */
	private String enableAutoCommit;
	private String autoCommitIntervalMs;
	private String sessionTimeoutMs;
	private String heartbeatIntervalMs;
	private String keyDeserializer;
	private String valueDeserializer;
}
