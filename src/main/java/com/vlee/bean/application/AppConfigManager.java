/*
 * Loads app.properties from the classpath root once, at class initialization, and serves its
 * values; a read error fails initialization with ExceptionInInitializerError.
 */
package com.vlee.bean.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfigManager {
	static Properties props = new Properties();

	static {
		try (InputStream in = AppConfigManager.class.getResourceAsStream("/app.properties")) {
			props.load(in);
		} catch (IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
