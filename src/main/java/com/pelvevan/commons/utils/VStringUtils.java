/*
 * Gives the first regex match in a string, or empty when the input or pattern is blank or nothing
 * matches.
 */
package com.pelvevan.commons.utils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VStringUtils {

  private VStringUtils() {}

  public static Optional<String> findFirstMatch(String regex, String input) {
    if (StringUtils.isBlank(input) || StringUtils.isBlank(regex)) {
      return Optional.empty();
    }
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(input);
    return m.find() ? Optional.of(m.group(0)) : Optional.empty();

  }

}
