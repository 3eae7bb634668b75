/*
 * Builds the Spring context from every component under com.pelvevan.commons and closes it when the
 * JVM shuts down.
 */
package com.pelvevan.commons;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Application {

	public static void main(String[] args) {
		new AnnotationConfigApplicationContext("com.pelvevan.commons").registerShutdownHook();
	}
}
