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

-- Vendor statuses (type DLR: the vendor's delivery report; type API: the instant DLR that an SMS consumer sends on a
-- refused request, with the vendor's reply code) and the DM status each maps to. 555, 558 and 557 (DlrConsumer1000)
-- also need the default statuses that they fall back to: '6', 'unknown'.
INSERT IGNORE INTO dlr_status_map (gateway_id, status, type, dm_status_mapped) VALUES
	('555', 'DELIVRD', 'DLR', 'DELIVERED'), ('555', 'UNDELIV', 'DLR', 'FAILED'), ('555', '1', 'API', 'FAILED'), ('555', '6', 'DLR', 'UNKNOWN'),
	('556', 'SUCCESS', 'DLR', 'DELIVERED'), ('556', 'FAILED', 'DLR', 'FAILED'),
	('557', 'delivered', 'DLR', 'DELIVERED'), ('557', 'failed', 'DLR', 'FAILED'), ('557', 'expired', 'DLR', 'FAILED'),
	('557', '2', 'API', 'FAILED'), ('557', 'unknown', 'DLR', 'UNKNOWN'),
	('558', 'DELIVRD', 'DLR', 'DELIVERED'), ('558', 'UNDELIV', 'DLR', 'FAILED'), ('558', '101', 'API', 'FAILED'), ('558', 'unknown', 'DLR', 'UNKNOWN'),
	('559', 'DELIVERED', 'DLR', 'DELIVERED'), ('559', 'FAILED', 'DLR', 'FAILED'), ('559', '0', 'API', 'FAILED'),
	('561', 'DELIVRD', 'DLR', 'DELIVERED'), ('561', 'UNDELIV', 'DLR', 'FAILED'), ('561', '01011', 'API', 'FAILED'),
	('562', 'DELIVERED', 'DLR', 'DELIVERED'), ('562', 'FAILED', 'DLR', 'FAILED'), ('562', '400', 'API', 'FAILED'),
	('563', 'DELIVRD', 'DLR', 'DELIVERED'), ('563', 'UNDELIV', 'DLR', 'FAILED'), ('563', 'EXPIRED', 'DLR', 'FAILED'), ('563', '-1', 'API', 'FAILED'),
	('564', 'DELIVRD', 'DLR', 'DELIVERED'), ('564', 'UNDELIV', 'DLR', 'FAILED'), ('564', '1_E05', 'API', 'FAILED'),
	('565', 'delivered', 'DLR', 'DELIVERED'), ('565', 'undelivered', 'DLR', 'FAILED'), ('565', 'failed', 'DLR', 'FAILED'), ('565', 'sent', 'DLR', 'SENT'),
	('566', '1000', 'DLR', 'DELIVERED'), ('566', '1001', 'API', 'FAILED');
