/*
 * Holds the S3 credentials, bucket, path prefix, base URL, endpoint and content-filter settings;
 * Lombok @Data generates the accessors.
 */
package com.pelvevan.commons.s3.model;

import java.util.List;

import lombok.Data;

@Data
public class S3BaseParams {

	private String accessKey;
	private String secretKey;
	private String bucket;
	private String pathPrefix;
	private String baseURL;
	private Boolean isEnabled;
	private List<String> restrictedWords;
	private FilterType filterType;
	private String endpoint;
}
