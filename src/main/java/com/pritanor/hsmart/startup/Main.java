/*
 * Loads application configuration, seeds the AppConstants reference-ID counter with the startup
 * time in milliseconds, logs the value read back, then exits.
 */
package com.pritanor.hsmart.startup;

import com.pritanor.hsmart.AppConstants;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	
	static Logger logger = LoggerFactory.getLogger(Main.class);
	
	private static final Long counter = new Long(System.currentTimeMillis());
	
	public static void main(String[] args) {
		
		try {
			AppConstants.loadAppConfig();
			logger.info("warming up logger with "+counter);
			AppConstants.refIdCounter().set(counter);
			Long refId = AppConstants.refIdCounter().get();
			logger.info("Set counter to :"+refId);
			System.exit(0);
		} catch (ConfigurationException e) {
			// A configuration failure skips the seeding and System.exit, so main just returns.
			e.printStackTrace();
		}
		
	}

}
