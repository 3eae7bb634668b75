/*
 * Runs the log pipeline end to end. KafkaConsumerHandler starts the configured consumers, two
 * records keyed by one file name go to the test-logs topic, and the test polls S3 until that file
 * holds both lines with the password masked. Both tests share one Spring context, one Kafka admin
 * client and the file name. @TestMethodOrder makes them run in @Order sequence, so the second test
 * sees the consumer the first one started.
 */
package com.pelvevan.commons.kafka.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevan.commons.s3.S3Manager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// Against the Kafka broker and the S3 stand-in that stubs/services starts. The test
// config.properties names the topic "test-logs" and its consumer twice, the second not "S3".
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogShippingTest {

	/**
	 * The nanoTime prefix gives each run its own object, so lines appended by earlier runs do not
	 * reach the expected text.
	 */
	private static final String FILE = "t" + System.nanoTime() + "_BOOKING.log";

	private static AnnotationConfigApplicationContext context;

	private static Admin admin;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext("com.pelvevan.commons");
		admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092"));
	}

	@AfterAll
	static void stop() {
		admin.close();
		context.close();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Tries up to 90 times, one second apart, then calls the condition once more inside
		// assertTrue. A side effect in the condition, such as a push, therefore runs on every try.
		for (int second = 0; second < 90 && !condition.call(); second++) {
			Thread.sleep(1000);
		}
		assertTrue(condition.call());
	}

	@Test
	@Order(1)
	void recordsAreAppendedToTheirFileInS3() throws Exception {
		KafkaConsumerHandler.execute();
		// The consumer starts at the latest offset: send once it has committed its position.
		await(() -> admin.listConsumerGroupOffsets("test-logs").partitionsToOffsetAndMetadata().get()
				.containsKey(new TopicPartition("test-logs", 0)));
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(
				Map.of("bootstrap.servers", "localhost:9092"), new StringSerializer(), new StringSerializer())) {
			// The record key is the file name the test later downloads, and each value is one line
			// ending in its newline.
			producer.send(new ProducerRecord<>("test-logs", FILE, "first line\n"));
			producer.send(new ProducerRecord<>("test-logs", FILE, "second <password>x</password>\n"));
		}
		// Only the text between the password tags is replaced, and the two lines arrive in send
		// order.
		String expected = "first line\nsecond <password>######</password>\n";
		await(() -> {
			// Pushes whatever the subscriber holds on every try, then reads the whole object back
			// and compares it with the expected text.
			S3KafkaSubscriber.pushData();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			S3Manager.downloadFile(FILE, out, S3Condition.getS3Config().getLogParams());
			return expected.equals(out.toString());
		});
	}

	@Test
	@Order(2)
	void onlyS3SubscribesAndATakenConsumerIsNotStartedTwice() throws Exception {
		assertNull(KafkaSubscriber.getInstance("FILE"));
		KafkaConsumerHandler.execute();
		// One member in the group shows that the second execute left the running consumer alone
		// rather than adding another.
		assertEquals(1, admin.describeConsumerGroups(List.of("test-logs")).all().get().get("test-logs")
				.members().size());
	}
}
