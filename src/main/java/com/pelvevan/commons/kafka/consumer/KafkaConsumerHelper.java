/*
 * Builds Kafka consumers and their subscribers from configuration. It also tracks which
 * topic-group pairs exist and which of them have a running thread. The handler passes in the key
 * set that it fills during initialization. It also registers each polling thread here, so later
 * scheduled runs can check that thread by the same topic-groupId key.
 */
package com.pelvevan.commons.kafka.consumer;

import com.pelvevan.commons.kafka.model.KafkaConfiguration;
import com.pelvevan.commons.kafka.model.KafkaConsumerInfo;
import com.pelvevan.commons.kafka.model.KafkaServerInfo;
import com.pelvevan.commons.kafka.model.ViaKafkaConsumer;
import com.pelvevan.commons.utils.ThreadManager;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaConsumerHelper {

	private Set<String> topicConsumerGroupSet;

	private ThreadManager threadManager;

	private KafkaConfiguration config;

	/**
	 * These defaults apply when a consumer entry leaves the matching setting blank. They are
	 * strings because they go into Properties.
	 */
	private static final String ENABLE_AUTO_COMMIT = "false";

	private static final String AUTO_COMMIT_INTERVAL_MS = "1000";

	private static final String SESSION_TIMEOUT_MS = "30000";

	private static final String HEARTBEAT_INTERVAL_MS = "10000";

	private static final String DESERIALIZER = StringDeserializer.class.getName();

	public KafkaConsumerHelper(KafkaConfiguration config, Set<String> topicConsumerGroupSet) {
		this.config = config;
		this.topicConsumerGroupSet = topicConsumerGroupSet;
		this.threadManager = new ThreadManager();
	}

	public KafkaConsumer<String, String> createConsumer(KafkaConsumerInfo consumerInfo) {
		KafkaConsumer<String, String> consumer = null;
		if (Objects.nonNull(config)) {
			Properties props = new Properties();
			// Takes a server entry whose topic equals the consumer's topic. If there is none, it
			// takes an entry with a null topic, which serves as the fallback for every topic. If
			// neither exists, the result is null.
			final KafkaServerInfo kafkaServerInfo = config.getServerInfo().stream()
					.filter(serverInfo -> consumerInfo.getTopic().equals(serverInfo.getTopic())).findAny()
					.orElse(config.getServerInfo().stream().filter(serverInfo -> serverInfo.getTopic() == null)
							.findAny().orElse(null));
			// Every other setting follows the same pattern: the per-consumer value if it is not
			// blank, otherwise the class default.
			props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServerInfo.getKafkaServerList());
			props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerInfo.getGroupId());
			props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getEnableAutoCommit(), ENABLE_AUTO_COMMIT));
			props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getAutoCommitIntervalMs(), AUTO_COMMIT_INTERVAL_MS));
			props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getSessionTimeoutMs(), SESSION_TIMEOUT_MS));
			props.put(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getHeartbeatIntervalMs(), HEARTBEAT_INTERVAL_MS));
			props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getKeyDeserializer(), DESERIALIZER));
			props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
					StringUtils.defaultIfBlank(consumerInfo.getValueDeserializer(), DESERIALIZER));
			consumer = new KafkaConsumer<>(props);
			// Subscribes to exactly one topic, so each consumer serves a single topic and group
			// pair.
			consumer.subscribe(Arrays.asList(consumerInfo.getTopic()));
		}
		return consumer;
	}

	public boolean isThreadAlive(KafkaConsumerInfo consumerInfo) {
		return threadManager.isThreadAlive(getConsumerKey(consumerInfo));
	}

	public boolean consumerExists(KafkaConsumerInfo consumerInfo) {
		return topicConsumerGroupSet.contains(getConsumerKey(consumerInfo));
	}

	public static String getConsumerKey(KafkaConsumerInfo consumerInfo) {
		// The key is the topic, a hyphen, then the groupId. For example, topic "logs" with group
		// "g1" gives "logs-g1". The duplicate set and the thread manager both use this same key.
		return StringUtils.join(consumerInfo.getTopic(), "-", consumerInfo.getGroupId());
	}

	public void addThread(KafkaConsumerInfo consumerInfo, Thread thread) {
		threadManager.addThread(getConsumerKey(consumerInfo), thread);
	}

	public ViaKafkaConsumer createViaKafkaConsumer(KafkaConsumerInfo kafkaConsumerInfo) {
		ViaKafkaConsumer kafkaConsumer = new ViaKafkaConsumer();
		kafkaConsumer.setConsumer(createConsumer(kafkaConsumerInfo));
		// The subscriber is chosen by the entry's consumer type. Only "S3" yields an instance; any
		// other type yields null.
		kafkaConsumer.setSubscriber(KafkaSubscriber.getInstance(kafkaConsumerInfo.getConsumer()));
		return kafkaConsumer;
	}
}
