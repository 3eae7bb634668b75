/*
 * Loads config.properties from the classpath once, when the class is initialized, then turns a
 * named property holding JSON text into an object of the requested class with Jackson's
 * ObjectMapper.
 */
package com.pelvevan.commons.utils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtils {

    private static final Logger log = LoggerFactory.getLogger(ConfigUtils.class);

    private static Properties properties = new Properties();

    static {
        // If the resource is absent or cannot be read, the error is only logged and the properties
        // stay empty.
        try (InputStream input = ConfigUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(input);
        } catch (Exception e) {
            log.error("Unable to load Properties", e);
        }
    }

    public static <T> T getConfig(Class<T> configClass, String configType) {
        T config = null;
        try {
            InputStream json = IOUtils.toInputStream(properties.getProperty(configType), "UTF-8");
            config =
                    new ObjectMapper().readValue(json,configClass);
        } catch (Exception e) {
            log.error("Unable to load {} Config ", configType, e);
        }
        // Returns null when reading or mapping fails, because the exception is logged here rather
        // than thrown.
        return config;


    }
}
