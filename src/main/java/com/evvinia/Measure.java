/*
 * Sets up measurement for one application instance and reports its viewer counts. onAppStart reads
 * settings from the instance's properties. When a JDBC driver is named, it builds a connection
 * pool and a logging SQL template over it. It then resolves the local host name and starts a
 * daemon monitor thread that reports counts as SQL updates, HTTP JSON POSTs or both. onAppStop
 * stops the monitor before closing the pool, so a round in progress can still use its connections.
 * The three property readers remove the key they read when asked to.
 */
package com.evvinia;

import com.evvinia.monitor.MeasureMonitor;
import com.evvinia.sql.LoggingJdbcTemplate;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.module.ModuleBase;

import java.net.InetAddress;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

public class Measure extends ModuleBase {

	private String dbDriver;
	private String dbUrl;
	private String dbUser;
	private String dbPass;
	private String publishUrl;
	private DataSource dataSource;
	private MeasureMonitor monitor;
	private NamedParameterJdbcTemplate jdbcTemplate;
	/**
	 * Prefix for the db.* and dbcp.* keys. onAppStart replaces it with the value of
	 * measure.db.settings, which defaults to measure.
	 */
	private String settingsPrefix = "measure";
	private IApplicationInstance appInstance;

	/**
	 * All setup sits inside one catch of Throwable, so a failure is logged and the application
	 * still starts. Fields not yet assigned at that point stay null, and no monitor runs.
	 */
	public void onAppStart(IApplicationInstance appInstance) {

		try {
			this.getLogger().info("Starting Measure 2016.10.20");
			this.appInstance = appInstance;

			// DB settings may be inherited from another settings prefix; those properties
			// are then left in place
			this.settingsPrefix = this.getStringProperty("measure.db.settings", "measure", false);
			boolean removeDbSettings = true;
			// The comparison ignores case. For example, with prefix shared the code reads
			// shared.db.url and the related keys, and removeDbSettings becomes false.
			if (!this.settingsPrefix.equalsIgnoreCase("measure")) {
				String message = "Measure is inheriting DB settings from " + this.settingsPrefix;
				this.getLogger().info(message);
				removeDbSettings = false;
			}
			// Only the db and dbcp keys use the prefix. The publish, logging, SQL, period and name
			// keys below are always read under measure and then removed.
			this.dbDriver = this.getStringProperty(this.settingsPrefix + ".db.driver", "", removeDbSettings);
			this.dbUrl = this.getStringProperty(this.settingsPrefix + ".db.url", "jdbc:mysql://localhost:3306",
					removeDbSettings);
			this.dbUser = this.getStringProperty(this.settingsPrefix + ".db.user", "root", removeDbSettings);
			this.dbPass = this.getStringProperty(this.settingsPrefix + ".db.pass", "", removeDbSettings);
			this.publishUrl = this.getStringProperty("measure.publish.url", "", true);
			boolean postStreamUpdates = this
					.getBooleanProperty("measure.publish.stream", true, true);
			boolean postApplicationUpdates = this
					.getBooleanProperty("measure.publish.application", true, true);
			boolean verbose = this.getBooleanProperty("measure.logging.verbose", true, true);

			String message = "Measure verbose logging is " + (verbose ? "enabled" : "disabled");
			this.getLogger().info(message);

			// A non-empty driver name selects SQL mode. With an empty one, jdbcTemplate stays null
			// and the monitor skips every SQL update, so only POSTs to publishUrl can report.
			if (this.dbDriver.length() > 0) {
				message = "Measure is using database url " + this.dbUrl + ", user " + this.dbUser;
				this.getLogger().info(message);
				try {
					// A class that fails to load is only logged, and pool setup continues
					// regardless.
					Class.forName(this.dbDriver);
				} catch (Exception e) {
					this.getLogger().error("Error loading JDBC driver class: " + this.dbDriver
							+ ". Is the necessary .jar on classpath in Wowza's lib folder?");
				}

				int initialSize = this.getIntProperty(this.settingsPrefix + ".dbcp.initial.size", 2, removeDbSettings);
				int maxSize = this.getIntProperty(this.settingsPrefix + ".dbcp.max.size", 3, removeDbSettings);
				int maxWait = this.getIntProperty(this.settingsPrefix + ".dbcp.max.wait", 5000, removeDbSettings);
				// Unlike the other dbcp keys, test.on.borrow and test.sql are never removed, even
				// under the default prefix.
				boolean testOnBorrow = this.getBooleanProperty(this.settingsPrefix + ".dbcp.test.on.borrow", false, false);
				String testSqlString = this.getStringProperty(this.settingsPrefix + ".dbcp.test.sql", "", false);
				int minIdleSize = this.getIntProperty(this.settingsPrefix + ".dbcp.min.idle.size", 1, removeDbSettings);
				int maxIdleSize = this.getIntProperty(this.settingsPrefix + ".dbcp.max.idle.size", 3, removeDbSettings);
				PoolProperties poolProperties = new PoolProperties();
				poolProperties.setUrl(this.dbUrl);
				poolProperties.setDriverClassName(this.dbDriver);
				poolProperties.setUsername(this.dbUser);
				poolProperties.setPassword(this.dbPass);
				poolProperties.setJmxEnabled(false);
				poolProperties.setTestWhileIdle(false);
				// Borrow-time testing is applied only together with a validation query. Without
				// test.sql, the flag read above is not passed to the pool.
				if (!StringUtils.isEmpty(testSqlString)) {
					poolProperties.setTestOnBorrow(testOnBorrow);
					poolProperties.setValidationQuery(testSqlString);
				}
				poolProperties.setTestOnReturn(false);
				// Validation runs at most every 20 s and the evictor every 10 s. Idle connections
				// become evictable after 30 s, and connections held over 60 s are reclaimed as
				// abandoned and logged.
				poolProperties.setValidationInterval(20 * 1000);
				poolProperties.setTimeBetweenEvictionRunsMillis(10 * 1000);
				poolProperties.setMaxActive(maxSize);
				poolProperties.setInitialSize(initialSize);
				poolProperties.setMaxWait(maxWait);
				poolProperties.setMinIdle(minIdleSize);
				poolProperties.setMaxIdle(maxIdleSize);
				poolProperties.setRemoveAbandonedTimeout(60);
				poolProperties.setMinEvictableIdleTimeMillis(30000);
				poolProperties.setLogAbandoned(true);
				poolProperties.setRemoveAbandoned(true);
				// Each application instance has its own pool, closed in onAppStop.
				this.dataSource = new DataSource();
				this.dataSource.setPoolProperties(poolProperties);
				// The template wraps this pool and logs each statement when verbose is on. It goes
				// to the monitor below, which runs the configured updates through it.
				this.jdbcTemplate = new LoggingJdbcTemplate(this.dataSource, this.getLogger(), verbose);
			} else {
				message = "No JDBC driver is specified, Measure is will use HTTP POSTs to " + this.publishUrl
						+ " instead of SQL.";
				this.getLogger().info(message);
			}

			String applicationSql = this.getStringProperty("measure.application.level.sql", "", true);
			String streamSql = this.getStringProperty("measure.stream.level.sql", "", true);
			int period = this.getIntProperty("measure.monitor.period.sec", 60, true);
			// The null default means the servername parameter is left out of every record when
			// this key is absent.
			String serverName = this.getStringProperty("measure.server.logical.name", null, true);
			if (serverName != null) {
				message = "Server logical name is: " + serverName;
				this.getLogger().info(message);
			}

			// If the lookup fails this stays null, but the monitor still puts it under hostname,
			// so each record carries a null value there.
			String hostName = null;

			try {
				hostName = InetAddress.getLocalHost().getHostName();
				message = "Measure will use this hostname: " + hostName;
				this.getLogger().info(message);
			} catch (Exception e) {
				Measure.logError("Can't determine hostname, this parameter can't be used in further queries. "
						+ "Error message was: " + e.getMessage(), e);
			}

			// The period is in seconds (default 60), and 25 is the stream limit. A round whose
			// application-wide total reaches 25 sends nothing.
			this.monitor = new MeasureMonitor(appInstance, period, this.getLogger(), this.jdbcTemplate, applicationSql,
					streamSql, 25, serverName, hostName, verbose, this.publishUrl, postStreamUpdates,
					postApplicationUpdates);
			// Daemon so the monitor loop does not keep the JVM alive on shutdown.
			this.monitor.setDaemon(true);
			// start() runs the monitor loop on its own thread, and onAppStart returns without
			// waiting for it.
			this.monitor.start();
		} catch (Throwable e) {
			Measure.logError("Error initializing Measure: " + e.getMessage(), e);
		}

	}

	/**
	 * The monitor goes first because its shutdown() joins the thread, so the pool closes only
	 * after any running SQL update. Either field may be null if onAppStart failed early.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		if (this.monitor != null)
			this.monitor.shutdown();
		if (this.dataSource != null)
			this.dataSource.close();
	}

	/**
	 * A static helper that logs through the module base class's static logger.
	 */
	private static void logError(String message, Throwable e) {
		Measure.getLogger().error(message, e);
	}

	/**
	 * The value is read before the key is removed, so removal never changes the result. The int
	 * and boolean readers below follow the same pattern.
	 */
	private String getStringProperty(String name, String defValue, boolean removeProperty) {
		String resultValue = this.appInstance.getProperties().getPropertyStr(name, defValue);
		if (removeProperty)
			this.appInstance.getProperties().remove(name);
		return resultValue;
	}

	private boolean getBooleanProperty(String name, boolean defValue, boolean removeProperty) {
		boolean resultValue = this.appInstance.getProperties().getPropertyBoolean(name, defValue);
		if (removeProperty)
			this.appInstance.getProperties().remove(name);
		return resultValue;
	}

	private int getIntProperty(String name, int defValue, boolean removeProperty) {
		int resultValue = this.appInstance.getProperties().getPropertyInt(name, defValue);
		if (removeProperty)
			this.appInstance.getProperties().remove(name);
		return resultValue;
	}
}
