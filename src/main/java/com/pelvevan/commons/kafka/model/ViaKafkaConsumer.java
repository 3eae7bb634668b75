/*
 * Pairs a Kafka Consumer with String keys and values with a KafkaSubscriber in one mutable Lombok
 * bean.
 */
package com.pelvevan.commons.kafka.model;

import com.pelvevan.commons.kafka.consumer.KafkaSubscriber;

import org.apache.kafka.clients.consumer.Consumer;

import lombok.Data;

@Data
public class ViaKafkaConsumer {
	private Consumer<String, String> consumer;
	private KafkaSubscriber subscriber;
}
