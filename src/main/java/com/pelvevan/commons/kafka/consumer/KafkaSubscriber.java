/*
 * Receives each polled batch, with filter called before consume. getInstance maps a configured
 * consumer type to its subscriber.
 */
package com.pelvevan.commons.kafka.consumer;

import org.apache.kafka.clients.consumer.ConsumerRecords;

@FunctionalInterface
public interface KafkaSubscriber {

	void consume(ConsumerRecords<String, String> records);

	default void filter(ConsumerRecords<String, String> records) {
	}

	default String getName() {
		return getClass().getName();
	}

	static KafkaSubscriber getInstance(String type) {
		switch (type) {
		case "S3":
			return S3KafkaSubscriber.getInstance();
		default:
			return null;
		}
	}
}
