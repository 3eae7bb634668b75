/*
 * Log types, read from file names after the last underscore.
 */
package com.pelvevan.commons.s3.model;

public enum LogType {
	ALL, BOOKING
}
