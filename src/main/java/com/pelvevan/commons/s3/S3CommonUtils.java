/*
 * Filters text line by line before upload and decides whether an upload may happen, from settings
 * in S3BaseParams. filterContent splits on newlines, then either replaces each line holding a
 * restricted word with a placeholder or masks the text between matching tags, and joins the lines
 * again. isUploadEnabled treats names ending in ".log" as log files, whose type is taken from the
 * name and must be enabled.
 */
package com.pelvevan.commons.s3;

import com.pelvevan.commons.s3.model.FilterType;
import com.pelvevan.commons.s3.model.LogParams;
import com.pelvevan.commons.s3.model.LogType;
import com.pelvevan.commons.s3.model.S3BaseParams;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3CommonUtils {

	private static final Logger log = LoggerFactory.getLogger(S3CommonUtils.class);
	
	public static String filterContent(String data, S3BaseParams params) {
		try {
			if (Objects.nonNull(params)) {
				List<String> restrictedWords = params.getRestrictedWords();
				if (Objects.nonNull(restrictedWords)) {
					// Empty lines stay as empty tokens, so the join below restores the line count:
					// "a\n\nb" gives three entries.
					String[] dataArray = StringUtils.splitPreserveAllTokens(data, "\n");
					if (FilterType.REMOVE.equals(params.getFilterType())) {
						dataArray = removeData(dataArray, restrictedWords);
					} else if (FilterType.MASK.equals(params.getFilterType())) {
						dataArray = maskData(dataArray, restrictedWords);
					}
					data = StringUtils.join(dataArray, "\n");
				}
			}
		} catch (Exception e) {
			log.error("Failed to filter log data ", e);
			throw new IllegalStateException("Failed to filter log data", e);
		}
		return data;
	}
	
	private static String[] removeData(String[] data, List<String> restrictedWords) {
		for (int line = 0; line < data.length; line++) {
			for (String word : restrictedWords) {
				// The match is a case-insensitive substring test, so the word "password" replaces
				// the line "Password=abc"; the first hit ends the scan for that line.
				if (StringUtils.containsIgnoreCase(data[line], word)) {
					data[line] = "###### (Restricted Content) ######";
					break;
				}
					
			}
		}
		return data;
	}
	
	// Masks the content between matching start and end tags; lines still holding the tag unmasked are replaced whole.
	private static String[] maskData(String[] data, List<String> restrictedWords) {
		for (int line = 0; line < data.length; line++) {
			for (String tag : restrictedWords) {
				String startTag = "(?i)\\<([^<]*)" + tag + "([^>]*)\\>";
				String endTag = "(?i)\\</([^<]*)" + tag + "([^>]*)\\>";
				Matcher startMatcher = Pattern.compile(startTag).matcher(data[line]);
				Matcher endMatcher = Pattern.compile(endTag).matcher(data[line]);
				// Example with tag "card": for "<card>1234</card>" the start match ends at 6 and
				// the end match begins at 10, so the line becomes "<card>######</card>".
				if (startMatcher.find() && endMatcher.find()) {
					int startIndex = startMatcher.end();
					int endIndex = endMatcher.start();
					if (endIndex > startIndex) {
						data[line] = StringUtils.join(data[line].substring(0, startIndex), "######",
								data[line].substring(endIndex, data[line].length()));
					}
				}
				// A line that still names the tag without the mask marker, such as an opening tag
				// with no closing one, is replaced whole.
				if (StringUtils.containsIgnoreCase(data[line], tag)
						&& !StringUtils.contains(data[line], "######")) {
					data[line] = "###### (Restricted Content) ######";
					break;
				}
			}
		}
		return data;
	}
	
	public static boolean hasAllParams(S3BaseParams params) {
		return (Objects.nonNull(params) && params.getIsEnabled() && StringUtils.isNoneBlank(params.getBucket()) && StringUtils.isNoneBlank(params.getPathPrefix()) 
				&& StringUtils.isNoneBlank(params.getBaseURL()));
	}
	
	public static boolean isUploadEnabled(S3BaseParams params, String filePath) {
		// For ".log" names, params must be a LogParams; a null list of enabled types allows every
		// log type.
		return (params.getIsEnabled() && (!isLogFile(filePath) || Optional.ofNullable(((LogParams)params).getEnabledLogTypes())
				.map(logTypes -> logTypes.contains(getLogType(filePath))).orElse(true)));
	}

	public static boolean isLogFile(String fileName) {
		return fileName.endsWith(".log");
	}
	
	// The log type is the part of the file name between the last '_' and ".log".
	private static LogType getLogType(String filePath) {
		// Example: "app_BOOKING.log" yields BOOKING; a part that names no LogType makes valueOf
		// throw IllegalArgumentException.
		return LogType.valueOf(filePath.substring(filePath.lastIndexOf('_') + 1, filePath.indexOf(".log")));
	}
}
