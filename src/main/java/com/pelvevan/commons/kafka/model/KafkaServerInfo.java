/*
 * Holds connection settings for a Kafka cluster and a topic as plain strings.
 */
package com.pelvevan.commons.kafka.model;

import lombok.Data;

@Data
public class KafkaServerInfo {
	private String kafkaServerList;
	private String zookeeperServer;
	private String topic;
}
