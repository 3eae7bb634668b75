/*
 * Holds Kafka server and consumer settings with a cron flag, read-only through getters.
 */
package com.pelvevan.commons.kafka.model;

import java.util.List;

import lombok.Getter;

@Getter
public class KafkaConfiguration {
	private List<KafkaServerInfo> serverInfo;
	private List<KafkaConsumerInfo> consumerInfo;
	/**
	 * Boxed, so it can be null when unset.
	 */
	private Boolean isCronEnabled;
}
