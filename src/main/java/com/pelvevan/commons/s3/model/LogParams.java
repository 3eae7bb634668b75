/*
 * Upload settings for log files, adding which log types may upload.
 */
package com.pelvevan.commons.s3.model;

import java.util.List;

import lombok.Data;

@Data
public class LogParams extends S3BaseParams {

	private List<LogType> enabledLogTypes;
}
