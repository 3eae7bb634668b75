/*
 * Decides whether the Kafka consumer beans are registered. During context setup Spring calls
 * matches, which loads the configuration stored under "KAFKA" and returns its cron flag. The
 * handler reuses the static loader to read the same configuration.
 */
package com.pelvevan.commons.kafka.consumer;

import com.pelvevan.commons.kafka.model.KafkaConfiguration;
import com.pelvevan.commons.utils.ConfigUtils;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class KafkaConsumerCondition implements Condition {

	private static final Logger log = LoggerFactory.getLogger(KafkaConsumerCondition.class);

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		KafkaConfiguration config = getKafkaConfig();
		if (Objects.nonNull(config)) {
			log.error("Kafka Cron isEnabled : " + config.getIsCronEnabled());
			// A missing cron flag counts as disabled, so only an explicit true registers the
			// annotated bean.
			return Optional.ofNullable(config.getIsCronEnabled()).orElse(false);
		} else {
			log.error("Kafka config is null in Kafka Consumer Cron Initializer");
		}
		return false;
	}

	public static KafkaConfiguration getKafkaConfig() {
		return ConfigUtils.getConfig(KafkaConfiguration.class, "KAFKA");
	}
}
