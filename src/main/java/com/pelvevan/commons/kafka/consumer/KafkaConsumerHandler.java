/*
 * Runs one polling thread for each configured topic and group pair, and hands non-empty batches to
 * a shared worker pool. Static initialization reads the Kafka configuration, drops duplicate
 * topic-group pairs and builds the pool. The scheduled execute then restarts any pair whose thread
 * is not alive, and first re-runs initialization while no consumers are known. All state is
 * static, and shutdown stops every polling loop through one flag.
 */
package com.pelvevan.commons.kafka.consumer;

import com.pelvevan.commons.kafka.model.KafkaConfiguration;
import com.pelvevan.commons.kafka.model.KafkaConsumerInfo;
import com.pelvevan.commons.kafka.model.ViaKafkaConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
@Conditional(KafkaConsumerCondition.class)
public class KafkaConsumerHandler {
	private static final Logger log = LoggerFactory.getLogger(KafkaConsumerHandler.class);

	private static Map<String, List<KafkaConsumerInfo>> topicConsumerInfoMap;

	private static Set<String> topicConsumerGroupSet;

	private static KafkaConfiguration config;

	private static ExecutorService executor;

	private static KafkaConsumerHelper helper;

	/**
	 * Volatile so that polling threads, which only read it, see the stop request that shutdown
	 * sets.
	 */
	private static volatile boolean shutdown;

	private static final int NUMBER_OF_THREADS = 20;

	private static final long POLL_TIMEOUT = 100;

	private static final long FIXED_DELAY = 60000;

	private static final long INITIAL_DELAY = 60000;

	private static final long LOOP_DELAY = 10000;

	static {
		// Runs once at class load, so the configuration is read before the scheduler first calls
		// execute.
		initialize();
	}

	public static void initialize() {
		try {
			config = KafkaConsumerCondition.getKafkaConfig();
			if (Objects.nonNull(config)) {
				shutdown = false;
				topicConsumerGroupSet = new HashSet<>();
				helper = new KafkaConsumerHelper(config, topicConsumerGroupSet);
				// Filled as a local map and assigned to the field only at the end, so execute
				// never iterates a partly built map.
				Map<String, List<KafkaConsumerInfo>> tempTopicConsumerInfoMap = new HashMap<>();
				config.getConsumerInfo().forEach(consumerInfo -> {
					try {
						// An entry whose topic-groupId key was already seen is logged and skipped,
						// so the first such entry wins.
						if (!helper.consumerExists(consumerInfo)) {
							List<KafkaConsumerInfo> consumerInfoList = Optional
									.ofNullable(tempTopicConsumerInfoMap.get(consumerInfo.getTopic()))
									.orElse(new ArrayList<>());
							consumerInfoList.add(consumerInfo);
							tempTopicConsumerInfoMap.put(consumerInfo.getTopic(), consumerInfoList);
							topicConsumerGroupSet.add(KafkaConsumerHelper.getConsumerKey(consumerInfo));
						} else {
							log.error(
									"Kafka Consumer for topic {}, groupId {} already exists. {} Subscriber not created.",
									consumerInfo.getTopic(), consumerInfo.getGroupId(), consumerInfo.getConsumer());
						}
					} catch (Exception e) {
						log.error("Unable to create kafka consumer {} ", consumerInfo, e);
					}
				});
				topicConsumerInfoMap = tempTopicConsumerInfoMap;
				// Twenty fixed workers with a queue bounded at 1000 batches. When the queue is
				// full, CallerRunsPolicy runs the batch on the polling thread itself, which stops
				// that thread's polling until the batch is done.
				executor = new ThreadPoolExecutor(NUMBER_OF_THREADS, NUMBER_OF_THREADS, 0L, TimeUnit.MILLISECONDS,
						new ArrayBlockingQueue<>(1000), new ThreadPoolExecutor.CallerRunsPolicy());
				log.debug("Topic Consumer Size : " + topicConsumerInfoMap.size());
			}
		} catch (Exception e) {
			log.error("Cannot initialise Kafka Consumer Handler", e);
		}
	}

	@Scheduled(fixedDelay = FIXED_DELAY, initialDelay = INITIAL_DELAY)
	public static void execute() {
		// Retries initialization on every run while no consumer is known, for example when the
		// configuration was absent at class load.
		if (MapUtils.isEmpty(topicConsumerInfoMap)) {
			initialize();
		}
		if (Objects.nonNull(topicConsumerInfoMap)) {
			topicConsumerInfoMap.forEach((topic, consumerList) -> {
				consumerList.forEach(kafkaConsumerInfo -> {
					// Threads are tracked by the topic-groupId key, so a thread that has ended is
					// replaced on a later run. Runs start 60 seconds after startup and then 60
					// seconds after each previous run ends.
					boolean alive = helper.isThreadAlive(kafkaConsumerInfo);
					if (!alive) {
						try {
							Thread thread = new Thread(() -> {
								ViaKafkaConsumer viaKafkaConsumer = helper.createViaKafkaConsumer(kafkaConsumerInfo);
								// Holds the wall-clock time before which no poll is made. It
								// starts at zero, so the first pass polls at once.
								long delay = 0;
								while (!shutdown) {
									if (delay < System.currentTimeMillis()) {
										try {
											ConsumerRecords<String, String> records = viaKafkaConsumer.getConsumer()
													.poll(POLL_TIMEOUT);
											// A blank enableAutoCommit is read as false, the same
											// default the helper gives the consumer, so offsets
											// are committed by hand after each poll.
											if (!Boolean.parseBoolean(StringUtils.defaultIfBlank(
													kafkaConsumerInfo.getEnableAutoCommit(), Boolean.FALSE.toString()))) {
												viaKafkaConsumer.getConsumer().commitSync();
											}
											if (Objects.nonNull(records) && records.count() > 0) {
												// Each batch is one pool task, and filter runs
												// before consume on the same worker thread.
												executor.execute(() -> {
													viaKafkaConsumer.getSubscriber().filter(records);
													viaKafkaConsumer.getSubscriber().consume(records);
												});
											} else {
												// An empty poll sets a back-off. For example, an
												// empty result at time T means no further poll until
												// T plus 10000 ms.
												delay = System.currentTimeMillis() + LOOP_DELAY;
											}
										} catch (Exception e) {
											log.error("Failed to consume logs from Kafka for topic {} ", topic, e);
										}
									}
								}
								// Reached only after shutdown is set, so the consumer is closed by
								// the thread that polled it.
								viaKafkaConsumer.getConsumer().close();
							});
							helper.addThread(kafkaConsumerInfo, thread);
							thread.start();
						} catch (Throwable e) {
							log.error("Cannot consumer records for topic {} ", topic, e);
						}
					}
				});
			});
		}
	}

	@PreDestroy
	public void cleanUp() {
		shutdown();
	}

	public static void shutdown() {
		final long start = System.currentTimeMillis();
		log.debug("Shutting down Kafka S3 Cron at {}", start);
		shutdown = true;
		try {
			// Waits one LOOP_DELAY so polling threads can see the flag and leave their loops.
			// After that the pool is shut down, which rejects new batches but lets queued ones
			// finish.
			Thread.sleep(LOOP_DELAY);
		} catch (Exception e) {
			// ignore.
		}
		if (Objects.nonNull(executor)) {
			executor.shutdown();
		}
		log.debug("Kafka S3 Cron stopped in {} seconds", (System.currentTimeMillis() - start) / 1000);
	}
}
