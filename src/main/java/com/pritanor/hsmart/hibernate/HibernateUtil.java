/*
 * Builds a Hibernate SessionFactory on the first call and hands the same cached instance to every
 * later caller. Each database setting is read from AppConstants once, at that first build, so
 * AppConstants must already hold them by then. Only the four entity classes registered at build
 * time are mapped.
 */
package com.pritanor.hsmart.hibernate;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.hibernate.entities.DlrResponseData;
import com.pritanor.hsmart.hibernate.entities.DlrStatusMap;
import com.pritanor.hsmart.hibernate.entities.DmRequests;
import com.pritanor.hsmart.hibernate.entities.SmsRequestData;

import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * One SessionFactory for the process, built from the WRITE database settings
 * that AppConstants has loaded.
 */
public class HibernateUtil {

	/**
	 * Stays null until a build succeeds, and is written only inside the synchronized getter, so
	 * every caller gets the one instance.
	 */
	private static SessionFactory sessionFactory = null;

	private HibernateUtil() {
	}

	/**
	 * Synchronized on the class so that two threads arriving together cannot both see null and
	 * build two factories; every call takes the lock, including calls after the build.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			// Properties is a Hashtable, so a getter returning null makes put throw
			// NullPointerException. No factory is then stored, and the next call starts over.
			Properties settings = new Properties();
			settings.put(Environment.DRIVER, AppConstants.getWriteDbDriverClass());
			settings.put(Environment.URL, "jdbc:" + AppConstants.getWriteDbJdbcType() + "://" + AppConstants.getWriteDbHost()
					+ ":" + AppConstants.getWriteDbPort() + "/" + AppConstants.getWriteDbName());
			settings.put(Environment.USER, AppConstants.getWriteDbUsername());
			settings.put(Environment.PASS, AppConstants.getWriteDbPassword());
			settings.put(Environment.DIALECT, AppConstants.getWriteDbDialect());
			settings.put(Environment.POOL_SIZE, AppConstants.getWriteDbPoolSize());
			settings.put(Environment.C3P0_MIN_SIZE, AppConstants.getWriteDbPoolMinSize());
			settings.put(Environment.C3P0_MAX_SIZE, AppConstants.getWriteDbPoolMaxSize());
			settings.put(Environment.C3P0_TIMEOUT, AppConstants.getWriteDbTimeout());
			settings.put(Environment.C3P0_IDLE_TEST_PERIOD, AppConstants.getWriteDbIdleTestsPeriod());
			settings.put(Environment.AUTOCOMMIT, AppConstants.getWriteDbAutoCommit());
			settings.put(Environment.RELEASE_CONNECTIONS, AppConstants.getWriteDbReleaseMode());
			settings.put(Environment.SHOW_SQL, AppConstants.getWriteDbShowSql());
			settings.put(Environment.CURRENT_SESSION_CONTEXT_CLASS, AppConstants.getWriteDbCtxClass());
			// Sessions from this factory can persist only these four entity classes. If the build
			// throws, the field stays null.
			sessionFactory = new Configuration().addProperties(settings)
					.addAnnotatedClass(SmsRequestData.class)
					.addAnnotatedClass(DlrResponseData.class)
					.addAnnotatedClass(DlrStatusMap.class)
					.addAnnotatedClass(DmRequests.class)
					.buildSessionFactory();
		}
		return sessionFactory;
	}
}
