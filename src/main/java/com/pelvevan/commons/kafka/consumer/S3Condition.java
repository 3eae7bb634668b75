/*
 * Decides whether S3-backed beans are registered. It reads the configuration stored under "S3" and
 * returns the enabled flag from its log parameters. The S3 subscriber reuses the static loader to
 * read the same configuration.
 */
package com.pelvevan.commons.kafka.consumer;

import com.pelvevan.commons.s3.model.S3Configuration;
import com.pelvevan.commons.utils.ConfigUtils;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class S3Condition implements Condition {
	private static final Logger log = LoggerFactory.getLogger(S3Condition.class);

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		S3Configuration s3Config = getS3Config();
		// Both the configuration and its log parameters must be present, and a null enabled flag
		// counts as false.
		if (Objects.nonNull(s3Config) && Objects.nonNull(s3Config.getLogParams())) {
			log.error("S3 Cron isEnabled : " + s3Config.getLogParams().getIsEnabled());
			return Optional.ofNullable(s3Config.getLogParams().getIsEnabled()).orElse(false);
		} else {
			log.error("S3 Config is null in S3 Cron Initializer");
		}
		return false;
	}

	public static S3Configuration getS3Config() {
		return ConfigUtils.getConfig(S3Configuration.class, "S3");
	}
}
