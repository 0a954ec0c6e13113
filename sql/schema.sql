-- hsmart schema (MariaDB): the four entities' tables, the DLR status map rows, and the application's user.
CREATE DATABASE IF NOT EXISTS hsmart CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'hsmart'@'localhost' IDENTIFIED BY 'hsmart';
CREATE USER IF NOT EXISTS 'hsmart'@'%' IDENTIFIED BY 'hsmart';
GRANT ALL PRIVILEGES ON hsmart.* TO 'hsmart'@'localhost';
GRANT ALL PRIVILEGES ON hsmart.* TO 'hsmart'@'%';
USE hsmart;

CREATE TABLE IF NOT EXISTS sms_request_data (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ref_id VARCHAR(64) NOT NULL,
	gateway_id VARCHAR(16) NOT NULL,
	uri TEXT,
	http_status VARCHAR(16),
	response_text TEXT,
	latency VARCHAR(32),
	api_call_status VARCHAR(255),
	msg_count VARCHAR(32),
	msg_id VARCHAR(255),
	price VARCHAR(32),
	balance VARCHAR(32),
	api_call_error_text TEXT,
	created_time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS dlr_response_data (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ref_id VARCHAR(64) NOT NULL,
	status_map_id VARCHAR(16),
	dlr_time DATETIME,
	vendor_dlr_time DATETIME,
	response_text TEXT,
	created_time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS dm_sms_requests (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ref_id VARCHAR(64) NOT NULL,
	gateway_id VARCHAR(16) NOT NULL,
	vendor_msg_id VARCHAR(255),
	dlr_status VARCHAR(64),
	dlr_time DATETIME,
	created_time DATETIME,
	updated_time DATETIME
);

CREATE TABLE IF NOT EXISTS dlr_status_map (
	id INT AUTO_INCREMENT PRIMARY KEY,
	gateway_id VARCHAR(16) NOT NULL,
	status VARCHAR(64) NOT NULL,
	type VARCHAR(8) NOT NULL,
	dm_status_mapped VARCHAR(64) NOT NULL,
	UNIQUE KEY uq_dlr_status (gateway_id, status, type)
);
