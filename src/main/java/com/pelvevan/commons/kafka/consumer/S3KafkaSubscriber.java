/*
 * Buffers Kafka records in memory and uploads them to S3 in batches grouped by record key. Polling
 * code gets the singleton through getInstance and calls consume, which only enqueues. Every second
 * the scheduled pushData drains the queue, joins the values for each key and uploads each group on
 * a new thread. stopCron halts further uploads.
 */
package com.pelvevan.commons.kafka.consumer;

import com.pelvevan.commons.s3.S3Manager;
import com.pelvevan.commons.s3.model.S3Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
@Conditional({ KafkaConsumerCondition.class, S3Condition.class })
public class S3KafkaSubscriber implements KafkaSubscriber {

	private static final Logger log = LoggerFactory.getLogger(S3KafkaSubscriber.class);

	private static S3KafkaSubscriber instance;

	// Unbounded queue shared by the pool threads that add records and the scheduler thread that
	// drains them.
	private static BlockingQueue<ConsumerRecord<String, String>> blockingQueue;

	private static S3Configuration s3Config;

	private static boolean isEnabled;

	private static final long FIXED_DELAY = 1000;

	private static final long INITIAL_DELAY = 30000;

	// This sets the static state. Until an instance exists, isEnabled stays false and pushData
	// does nothing.
	private S3KafkaSubscriber() {
		blockingQueue = new LinkedBlockingQueue<>();
		s3Config = S3Condition.getS3Config();
		isEnabled = true;
	}

	public static S3KafkaSubscriber getInstance() {
		if (instance == null) {
			synchronized (S3KafkaSubscriber.class) {
				if (instance == null) {
					instance = new S3KafkaSubscriber();
				}
			}
		}
		return instance;
	}

	@Override
	public void consume(ConsumerRecords<String, String> records) {
		records.forEach(record -> blockingQueue.add(record));
	}

	@Scheduled(fixedDelay = FIXED_DELAY, initialDelay = INITIAL_DELAY)
	public static void pushData() {
		if (isEnabled) {
			Map<String, StringBuilder> logs = new HashMap<>();
			List<ConsumerRecord<String, String>> currentList = new ArrayList<>();
			if (Objects.nonNull(s3Config)) {
				try {
					// drainTo moves everything queued so far in one step, and records added
					// afterwards wait for the next run.
					blockingQueue.drainTo(currentList);
					currentList.forEach(record -> {
						addLogs(logs, record.key(), record.value());
					});
					// Uploads run on a new thread so the scheduler is not held up by S3 calls. The
					// map is local to this run, so that thread alone uses it.
					new Thread(() -> {
						logs.forEach((fileName, data) -> {
							S3Manager.uploadFile(fileName, data.toString(), s3Config.getLogParams());
						});
						logs.clear();
					}).start();
				} catch (Exception e) {
					log.error("Failed to upload logs to S3 from Kafka ", e);
				}
			}
		}
	}

	private static void addLogs(Map<String, StringBuilder> logs, String fileName, String data) {
		// Values with the same key are appended with no separator. For example, key "a" with
		// values "x" then "y" gives "xy" for file "a".
		logs.put(fileName, Optional.ofNullable(logs.get(fileName)).orElse(new StringBuilder()).append(data));
	}

	public static void stopCron() {
		isEnabled = false;
	}
}
