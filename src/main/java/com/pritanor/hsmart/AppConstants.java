/*
 * Reads the application settings from application.xml into static fields and hands them out
 * through static getters. It also holds shared client handles: a Hazelcast client with a named
 * atomic counter, a RabbitMQ connection factory and connection, and a Redis async sorted-set
 * handle. loadAppConfig must run first. It reads the folder from the "hsmart-config-path" system
 * property, fills every field, sets logging system properties, starts Hazelcast, loads the
 * status-code file and then opens RabbitMQ. Redis opens only through a separate
 * initializeRedisConnection call. Gateway, callback and status-code lookups query the loaded XML
 * trees at call time.
 */
package com.pritanor.hsmart;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.lambdaworks.redis.RedisClient;
import com.lambdaworks.redis.api.async.RedisSortedSetAsyncCommands;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.xpath.XPathExpressionEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static-only holder: the private constructor blocks instances, and all state lives in static
 * fields shared by the whole JVM.
 */
public class AppConstants {

	/**
	 * Every value, including pool sizes, ports and flags, stays as raw text, and callers parse it
	 * themselves. Each field is null until loadAppConfig runs, and stays null when its key is
	 * absent from the file.
	 */
	private static String WRITE_DB_HOST = null, WRITE_DB_USERNAME = null, WRITE_DB_PASSWORD = null, WRITE_DB_PORT = null,
			WRITE_DB_NAME = null, WRITE_DB_DIALECT = null, WRITE_DB_DRIVER_CLASS = null, WRITE_DB_POOL_SIZE = null, WRITE_DB_POOL_MIN_SIZE = null,
			WRITE_DB_POOL_MAX_SIZE = null, WRITE_DB_TIMEOUT = null, WRITE_DB_AUTO_COMMIT = null,
			WRITE_DB_RELEASE_MODE = null, WRITE_DB_IDLE_TESTS_PERIOD = null, WRITE_DB_SHOW_SQL = null,
			WRITE_DB_CTX_CLASS = null, WRITE_DB_JDBC_TYPE = null;

	/**
	 * Exchange names and queue-name prefixes for each message flow, read from the
	 * rabbitmq/exchanges and rabbitmq/queues sections.
	 */
	private static String RABBITMQ_HOST = null, RABBITMQ_USERNAME = null, RABBITMQ_PASSWORD = null,
			RABBITMQ_PORT = null, RABBITMQ_SMSRECV_EX = null, RABBITMQ_DLRRECV_EX = null, RABBITMQ_SMSDATA_EX = null,
			RABBITMQ_DLRDATA_EX = null, RABBITMQ_DLRPULLSERVICE_EX = null, RABBITMQ_SMSRECV_Q_PREFIX = null,
			RABBITMQ_DLRRECV_Q_PREFIX = null, RABBITMQ_SMSDATA_Q_PREFIX = null, RABBITMQ_DLRDATA_Q_PREFIX = null,
			RABBITMQ_DLRPULLSERVICE_Q_PREFIX = null, RABBITMQ_DMDLR_EX = null, RABBITMQ_DMDLR_Q = null;

	/**
	 * Copied into system properties by setSystemProperties.
	 */
	private static String LOGGING_PATH = null, LOGGING_ROOT_FILE = null, LOGGING_SMSRECV_LOGFILE = null,
			LOGGING_DLRRECV_LOGFILE = null;

	private static String HTTP_PROTOCOL = null;

	private static String SERVER_SMSRECV_HOST = null, SERVER_SMSRECV_PORT = null, SERVER_DLRRECV_HOST = null,
			SERVER_DLRRECV_PORT = null;

	private static String REDIS_HOST = null, REDIS_PASSWORD = null, REDIS_PORT = null;

	private static String DM_DLR_API = null;
	/**
	 * Starts empty and is replaced by the list read from dm/gateways/id.
	 */
	private static List<Object> DM_GATEWAYS = new ArrayList<Object>();

	/**
	 * config keeps the whole application.xml tree for lookups after startup (getConfigString,
	 * gateway codes, callback hosts). statusCodeConfig keeps the status-code file for message and
	 * HTTP status lookups.
	 */
	private static XMLConfiguration config = null, statusCodeConfig = null;

	/**
	 * Stays null until initializeRedisConnection succeeds.
	 */
	private static RedisSortedSetAsyncCommands<String, String> redisConnection = null;
	private static ConnectionFactory rabbitMqFactory = null;
	private static Connection rabbitMqConnection = null;

	private static String PAYLOAD_GROUP_SEPARATOR = null, PAYLOAD_KV_SEPARATOR = null;

	/**
	 * Address strings for the Hazelcast client, one per member element.
	 */
	private static List<Object> HAZELCAST_MEMBERS = new ArrayList<Object>();
	private static HazelcastInstance hazelClient = null;
	/**
	 * The counter is looked up by this name, so every client that uses the same name and cluster
	 * shares one counter.
	 */
	private final static String hazelcastCounterString = "REF_ID";
	private static IAtomicLong hazelcastRefIdCounter = null;

	private AppConstants() {
	}

	/**
	 * Must run after the logging fields are loaded, because System.setProperty throws
	 * NullPointerException on a null value. A missing logging key therefore makes loadAppConfig
	 * fail here.
	 */
	private static void setSystemProperties() {

		System.setProperty("log_folder_path", LOGGING_PATH);
		System.setProperty("root_logfile", LOGGING_ROOT_FILE);
		System.setProperty("smsrecv_logfile", LOGGING_SMSRECV_LOGFILE);
		System.setProperty("dlrrecv_logfile", LOGGING_DLRRECV_LOGFILE);

		// This JDK property lets HttpURLConnection set headers it normally refuses, such as Host.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/**
	 * A ConfigurationException from either XML file propagates to the caller, and so does a
	 * failure while creating the Hazelcast client. A RabbitMQ failure, including a non-numeric
	 * port, is only logged, which leaves rabbitMqConnection null.
	 */
	public static void loadAppConfig() throws ConfigurationException {
		Parameters params = new Parameters();

		// With the XPath engine, keys are XPath paths. For example,
		// "appservers/server[@type='SMSRECV']/host" selects the host child of the server element
		// whose type attribute is SMSRECV.
		FileBasedConfigurationBuilder<XMLConfiguration> builder = new FileBasedConfigurationBuilder<XMLConfiguration>(
				XMLConfiguration.class)
						.configure(
								params.xml().setBasePath(System.getProperty("hsmart-config-path"))
										.setFileName("application.xml")
										.setExpressionEngine(new XPathExpressionEngine()));
		config = builder.getConfiguration();

		/*
		 * Server/Appserver configs
		 */
		HTTP_PROTOCOL = config.getString("appservers/protocol");

		SERVER_SMSRECV_HOST = config.getString("appservers/server[@type='SMSRECV']/host");
		SERVER_SMSRECV_PORT = config.getString("appservers/server[@type='SMSRECV']/port");
		SERVER_DLRRECV_HOST = config.getString("appservers/server[@type='DLRRECV']/host");
		SERVER_DLRRECV_PORT = config.getString("appservers/server[@type='DLRRECV']/port");

		/*
		 * Database configs
		 */
		WRITE_DB_JDBC_TYPE = config.getString("databases/database[@type='WRITE']/jdbc_type");
		WRITE_DB_HOST = config.getString("databases/database[@type='WRITE']/host");
		WRITE_DB_USERNAME = config.getString("databases/database[@type='WRITE']/username");
		WRITE_DB_PASSWORD = config.getString("databases/database[@type='WRITE']/password");
		WRITE_DB_PORT = config.getString("databases/database[@type='WRITE']/port");
		WRITE_DB_NAME = config.getString("databases/database[@type='WRITE']/dbname");
		WRITE_DB_DIALECT = config.getString("databases/database[@type='WRITE']/dialect");
		WRITE_DB_DRIVER_CLASS = config.getString("databases/database[@type='WRITE']/driver_class");
		WRITE_DB_POOL_SIZE = config.getString("databases/database[@type='WRITE']/pool_size");
		WRITE_DB_POOL_MIN_SIZE = config.getString("databases/database[@type='WRITE']/c3p0_min_size");
		WRITE_DB_POOL_MAX_SIZE = config.getString("databases/database[@type='WRITE']/c3p0_max_size");
		WRITE_DB_AUTO_COMMIT = config.getString("databases/database[@type='WRITE']/autocommit");
		WRITE_DB_TIMEOUT = config.getString("databases/database[@type='WRITE']/c3p0_timeout");
		WRITE_DB_RELEASE_MODE = config.getString("databases/database[@type='WRITE']/release_mode");
		WRITE_DB_IDLE_TESTS_PERIOD = config.getString("databases/database[@type='WRITE']/idle_test_periods");
		WRITE_DB_SHOW_SQL = config.getString("databases/database[@type='WRITE']/show_sql");
		WRITE_DB_CTX_CLASS = config.getString("databases/database[@type='WRITE']/current_session_context_class");

		/*
		 * RabbitMQ configs
		 */
		RABBITMQ_HOST = config.getString("rabbitmq/host");
		RABBITMQ_USERNAME = config.getString("rabbitmq/username");
		RABBITMQ_PASSWORD = config.getString("rabbitmq/password");
		RABBITMQ_PORT = config.getString("rabbitmq/port");
		RABBITMQ_SMSRECV_EX = config.getString("rabbitmq/exchanges/smsrecv_ex");
		RABBITMQ_DLRRECV_EX = config.getString("rabbitmq/exchanges/dlrrecv_ex");
		RABBITMQ_SMSDATA_EX = config.getString("rabbitmq/exchanges/smsdata_ex");
		RABBITMQ_DLRDATA_EX = config.getString("rabbitmq/exchanges/dlrdata_ex");
		RABBITMQ_DLRPULLSERVICE_EX = config.getString("rabbitmq/exchanges/dlrpullservice_ex");
		RABBITMQ_SMSRECV_Q_PREFIX = config.getString("rabbitmq/queues/smsrecv_q_prefix");
		RABBITMQ_DLRRECV_Q_PREFIX = config.getString("rabbitmq/queues/dlrrecv_q_prefix");
		RABBITMQ_SMSDATA_Q_PREFIX = config.getString("rabbitmq/queues/smsdata_q_prefix");
		RABBITMQ_DLRDATA_Q_PREFIX = config.getString("rabbitmq/queues/dlrdata_q_prefix");
		RABBITMQ_DLRPULLSERVICE_Q_PREFIX = config.getString("rabbitmq/queues/dlrpullservice_q_prefix");
		RABBITMQ_DMDLR_EX = config.getString("rabbitmq/exchanges/dmdlr_ex");
		RABBITMQ_DMDLR_Q = config.getString("rabbitmq/queues/dmdlr_q");

		/*
		 * Logging configs
		 */
		LOGGING_PATH = config.getString("logging/path");
		LOGGING_ROOT_FILE = config.getString("logging/root_log");
		LOGGING_SMSRECV_LOGFILE = config.getString("logging/smsrecv_logfile");
		LOGGING_DLRRECV_LOGFILE = config.getString("logging/dlrrecv_logfile");

		/*
		 * Redis configs
		 */
		REDIS_HOST = config.getString("redis/host");
		REDIS_PASSWORD = config.getString("redis/password");
		REDIS_PORT = config.getString("redis/port");

		/*
		 * DM configs
		 */
		DM_DLR_API = config.getString("dm/return_api");
		// getList collects the text of every id element under dm/gateways, in document order.
		DM_GATEWAYS = config.getList("dm/gateways/id");

		/* Various misc config initialization */

		PAYLOAD_GROUP_SEPARATOR = config.getString("misc/separators/payload/group_separator");
		PAYLOAD_KV_SEPARATOR = config.getString("misc/separators/payload/key_val_separator");

		/*
		 * Hazelcast configs
		 */
		HAZELCAST_MEMBERS = config.getList("hazelcast/members/member");

		// The logger below is fetched only after these properties are set, so a logging setup that
		// reads them by name finds them filled.
		setSystemProperties();
		Logger logger = LoggerFactory.getLogger(AppConstants.class);
		// start hazelcast client
		ClientConfig clientConfig = new ClientConfig();
		// Each member entry is passed as text, such as a host:port string, and the client may
		// connect to any of them.
		for (int i = 0; i < HAZELCAST_MEMBERS.size(); i++) {
			clientConfig.addAddress(HAZELCAST_MEMBERS.get(i).toString());
		}
		// The client is created before the status codes load, so a failure here throws before
		// statusCodeConfig is set.
		hazelClient = HazelcastClient.newHazelcastClient(clientConfig);
		// Returns the cluster-wide IAtomicLong named by hazelcastCounterString, so increments from
		// any client come from one shared sequence.
		hazelcastRefIdCounter = hazelClient.getAtomicLong(hazelcastCounterString);

		/*
		 * Status codes initialization
		 */
		loadStatusCodeConfig();

		// RabbitMQ opens last because the success message below is looked up in statusCodeConfig,
		// which is null until loadStatusCodeConfig has run.
		try {
			initializeRabbitMqConnection();
			logger.info(getApplicationCodeMessage("HSMART_GEN_1006"));
		} catch (Exception cex) {
			logger.error("HSMART application initialization error");
			logger.error("Error:" + cex.getMessage());
		}
	}

	public static void initializeRedisConnection() {
		Logger logger = LoggerFactory.getLogger(AppConstants.class);
		RedisClient client = RedisClient
				.create("redis://" + REDIS_PASSWORD + "@" + REDIS_HOST + ":" + REDIS_PORT + "/" + 0);
		try {
			redisConnection = client.connect().async();
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a null or non-numeric port before any
	 * connection is tried.
	 */
	public static void initializeRabbitMqConnection() throws IOException, TimeoutException {
		Logger logger = LoggerFactory.getLogger(AppConstants.class);
		rabbitMqFactory = new ConnectionFactory();
		rabbitMqFactory.setHost(RABBITMQ_HOST);
		rabbitMqFactory.setPort(Integer.parseInt(RABBITMQ_PORT));
		rabbitMqFactory.setUsername(RABBITMQ_USERNAME);
		rabbitMqFactory.setPassword(RABBITMQ_PASSWORD);
		// With automatic recovery on, the client re-establishes a dropped connection, waiting 5000
		// ms between recovery attempts.
		rabbitMqFactory.setNetworkRecoveryInterval(5000);
		rabbitMqFactory.setAutomaticRecoveryEnabled(true);
		try {
			rabbitMqConnection = rabbitMqFactory.newConnection();
		} catch (IOException | TimeoutException e) {
			logger.error("RABBITMQ_CONN_ERROR:" + e.getMessage());
			e.printStackTrace();
			// the caller reports the failure: there is no connection
			throw e;
		}
	}

	/**
	 * Reads application_status_codes.xml from the same base folder and with the same XPath engine
	 * as application.xml.
	 */
	private static void loadStatusCodeConfig() throws ConfigurationException {
		Logger logger = LoggerFactory.getLogger(AppConstants.class);
		Parameters params = new Parameters();

		FileBasedConfigurationBuilder<XMLConfiguration> builder = new FileBasedConfigurationBuilder<XMLConfiguration>(
				XMLConfiguration.class)
						.configure(params.xml().setBasePath(System.getProperty("hsmart-config-path"))
								.setFileName("application_status_codes.xml")
								.setExpressionEngine(new XPathExpressionEngine()));
		try {
			statusCodeConfig = builder.getConfiguration();
			// The logged text comes from the file that was just loaded, so this line also checks
			// that lookups work.
			logger.info(getApplicationCodeMessage("HSMART_GEN_1007"));
		} catch (ConfigurationException e) {
			// without the status codes no message can be looked up: loading the settings fails
			logger.error("STATUS_CODES_ERROR:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * A null or empty code falls back to the HSMART_GEN_8888 entry. A code with no matching data
	 * element returns null.
	 */
	public static String getApplicationCodeMessage(String code) {
		if (code == null || code.equals(""))
			return statusCodeConfig.getString("data[@code='HSMART_GEN_8888']");
		else
			return statusCodeConfig.getString("data[@code='" + code + "']");
	}

	public static Integer getApplicationCodeHttpStatus(String code) {
		// Reads the http_status attribute of the matching data element, so an entry with
		// http_status="404" yields 404. A missing entry or attribute gives null, and parseInt then
		// throws NumberFormatException.
		return Integer.parseInt(statusCodeConfig.getString("data[@code='" + code + "']/@http_status"));
	}

	/**
	 * These getters return the loaded value unchanged, or null before loadAppConfig or when the
	 * key is missing.
	 */
	public static String getSmsReceiverExchangeName() {
		return RABBITMQ_SMSRECV_EX;
	}

	public static String getDlrReceiverExchangeName() {
		return RABBITMQ_DLRRECV_EX;
	}

	public static String getSmsReceiverQueuePrefix() {
		return RABBITMQ_SMSRECV_Q_PREFIX;
	}

	public static String getDlrReceiverQueuePrefix() {
		return RABBITMQ_DLRRECV_Q_PREFIX;
	}

	public static String getSmsrecvServerHost() {
		return SERVER_SMSRECV_HOST;
	}

	public static String getSmsrecvServerPort() {
		return SERVER_SMSRECV_PORT;
	}

	public static String getDlrrecvServerHost() {
		return SERVER_DLRRECV_HOST;
	}

	public static String getDlrrecvServerPort() {
		return SERVER_DLRRECV_PORT;
	}

	public static String getHttpProtocol() {
		return HTTP_PROTOCOL;
	}

	/**
	 * Null until initializeRedisConnection has run and connected.
	 */
	public static RedisSortedSetAsyncCommands<String, String> getRedisConnObject() {
		return redisConnection;
	}

	/**
	 * Null until loadAppConfig has reached its RabbitMQ step.
	 */
	public static ConnectionFactory getRabbitMqObject() {
		return rabbitMqFactory;
	}

	/**
	 * Returns the field itself, so callers share the same list object.
	 */
	public static List<Object> getGateways() {
		return DM_GATEWAYS;
	}

	public static String getPayloadGroupSeparator() {
		return PAYLOAD_GROUP_SEPARATOR;
	}

	public static String getPayloadKVSeparator() {
		return PAYLOAD_KV_SEPARATOR;
	}

	/**
	 * Prints the message text and the http_status attribute of the status-code entry whose code
	 * equals the argument. Either part prints as null when absent.
	 */
	public static void test(String gatewayId) {

		String ss1 = statusCodeConfig.getString("data[@code='" + gatewayId + "']");
		String ss2 = statusCodeConfig.getString("data[@code='" + gatewayId + "']/@http_status");
		System.out.println("properties:" + ss1 + "---" + ss2);
	}

	/**
	 * The key is an XPath expression evaluated against application.xml, and the result is null
	 * when nothing matches.
	 */
	public static String getConfigString(String key) {
		return config.getString(key);
	}

	public static String getDmDlrReturnApi() {
		return DM_DLR_API;
	}

	/**
	 * The database getters return raw strings, so pool sizes, timeouts and flags must be parsed by
	 * the caller.
	 */
	public static String getWriteDbHost() {
		return WRITE_DB_HOST;
	}

	public static String getWriteDbUsername() {
		return WRITE_DB_USERNAME;
	}

	public static String getWriteDbPassword() {
		return WRITE_DB_PASSWORD;
	}

	public static String getWriteDbPort() {
		return WRITE_DB_PORT;
	}

	public static String getWriteDbName() {
		return WRITE_DB_NAME;
	}

	public static String getWriteDbDialect() {
		return WRITE_DB_DIALECT;
	}

	public static String getWriteDbDriverClass() {
		return WRITE_DB_DRIVER_CLASS;
	}

	public static String getWriteDbPoolSize() {
		return WRITE_DB_POOL_SIZE;
	}

	public static String getWriteDbPoolMinSize() {
		return WRITE_DB_POOL_MIN_SIZE;
	}

	public static String getWriteDbPoolMaxSize() {
		return WRITE_DB_POOL_MAX_SIZE;
	}

	public static String getWriteDbShowSql() {
		return WRITE_DB_SHOW_SQL;
	}

	public static String getWriteDbCtxClass() {
		return WRITE_DB_CTX_CLASS;
	}

	public static String getWriteDbJdbcType() {
		return WRITE_DB_JDBC_TYPE;
	}

	public static String getWriteDbTimeout() {
		return WRITE_DB_TIMEOUT;
	}

	public static String getWriteDbAutoCommit() {
		return WRITE_DB_AUTO_COMMIT;
	}

	public static String getWriteDbReleaseMode() {
		return WRITE_DB_RELEASE_MODE;
	}

	public static String getWriteDbIdleTestsPeriod() {
		return WRITE_DB_IDLE_TESTS_PERIOD;
	}

	public static String getSmsDataExchangeName() {
		return RABBITMQ_SMSDATA_EX;
	}

	public static String getDlrDataExchangeName() {
		return RABBITMQ_DLRDATA_EX;
	}

	public static String getSmsDataQueuePrefix() {
		return RABBITMQ_SMSDATA_Q_PREFIX;
	}

	public static String getDlrDataQueuePrefix() {
		return RABBITMQ_DLRDATA_Q_PREFIX;
	}

	/**
	 * Null before loadAppConfig. Afterwards, incrementAndGet on this counter gives values unique
	 * across every client of the cluster.
	 */
	public static IAtomicLong refIdCounter() {
		return hazelcastRefIdCounter;
	}

	public static HazelcastInstance getHazelcastClient() {
		return hazelClient;
	}

	public static String getGatewayCode(String gatewayId) {
		// Finds the id element whose name attribute matches and returns its encoded attribute.
		// With name="G1" and encoded="A", "G1" gives "A", and getGatewayIdByCode("A") gives "G1".
		// Both return null when nothing matches.
		return config.getString("dm/gateways/id[@name='" + gatewayId + "']/@encoded");
	}

	public static String getGatewayIdByCode(String enc) {
		return config.getString("dm/gateways/id[@encoded='" + enc + "']/@name");
	}

	/**
	 * Null when the connection attempt in loadAppConfig failed or has not yet run.
	 */
	public static Connection getRabbitMqConnection() {
		return rabbitMqConnection;
	}

	public static String getDlrPullServiceExchangeName() {
		return RABBITMQ_DLRPULLSERVICE_EX;
	}

	public static String getDlrPullServiceQueuePrefix() {
		return RABBITMQ_DLRPULLSERVICE_Q_PREFIX;
	}

	public static String getDmDlrExchangeName() {
		return RABBITMQ_DMDLR_EX;
	}

	public static String getDmDlrQueueName() {
		return RABBITMQ_DMDLR_Q;
	}

	public static String getDlrCallBackHost(String gatewayId) {
		// Reads from the dlr_callback section, which is separate from dm/gateways, and returns
		// null when no entry has that name.
		return config.getString("dlr_callback/id[@name='" + gatewayId + "']/@host");
	}
}
