/*
 * Holds the log upload settings; null until setLogParams is called.
 */
package com.pelvevan.commons.s3.model;

public class S3Configuration {
	
	LogParams logParams = null;
	public LogParams getLogParams() {
		return logParams;
	}

	public void setLogParams(LogParams logParams) {
		this.logParams = logParams;
	}
}
