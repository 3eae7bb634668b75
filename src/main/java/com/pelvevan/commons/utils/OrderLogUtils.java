/*
 * Supports order logging: finds an order reference in a message or argument with a regex, and
 * builds one timestamped log entry from logger name, message, argument and full stack trace,
 * joined by a caller-chosen separator.
 */
package com.pelvevan.commons.utils;

import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class OrderLogUtils {
  // When an argument is given, its result replaces the one found in the message.
  public static String extractOrderReference(String msg, Object arg) {
    String orderReference = extractOrderReference(msg);
    if (arg != null)
      orderReference = extractOrderReference(arg.toString());

    return orderReference;
  }

  /**
   * Blank input comes back unchanged; otherwise the first match or null, e.g. "paid FMN12ab3 ok"
   * gives "FMN12ab3".
   */
  private static String extractOrderReference(String str) {
    if (StringUtils.isBlank(str)) {
      return str;
    }
    String orderReference = null;
    str = VStringUtils.findFirstMatch("FMN\\d*[a-zA-Z][a-zA-Z\\d]*", str).orElse(null);

    if (StringUtils.isNotEmpty(str)) {
      orderReference = str;
    }
    return orderReference;
  }

  public static String buildData(String msg, Logger logger, Object arg, Throwable t,
      String dataSeparator) {
    // Each present part gets the separator in front, absent parts become empty strings, and a
    // dashed line closes the entry.
    return StringUtils.join(LocalDateTime.now(),
        Objects.isNull(logger) ? "" : StringUtils.join(dataSeparator, logger.getName()),
        StringUtils.isEmpty(msg) ? "" : StringUtils.join(dataSeparator, msg),
        Objects.isNull(arg) ? "" : StringUtils.join(dataSeparator, arg.toString()),
        Objects.isNull(t) ? ""
            : StringUtils.join(dataSeparator, ExceptionUtils.getFullStackTrace(t)),
        "\r\n-----------------------------------------------------------\r\n");
  }

}
