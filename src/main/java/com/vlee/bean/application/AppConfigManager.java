package com.vlee.bean.application;

import java.io.IOException;
import java.util.Properties;

public class AppConfigManager {
	static Properties props = new Properties();

	static {
		try {
			props.load(AppConfigManager.class.getResourceAsStream("/app.properties"));
		} catch (IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
