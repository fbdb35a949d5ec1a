-- Tables of the engine (MariaDB). Safe to load again.

CREATE TABLE IF NOT EXISTS tn_cert (
    cert_id        VARCHAR(64)  NOT NULL PRIMARY KEY,
    owner_id       VARCHAR(64)  NOT NULL,
    partner_id     VARCHAR(64),
    cert_usage     VARCHAR(16)  NOT NULL,
    cert_data      LONGBLOB,
    exp_date       DATETIME,
    keystore_alias VARCHAR(128),
    key_alias      VARCHAR(128),
    priority       INT          NOT NULL
);

CREATE TABLE IF NOT EXISTS tn_activity_log (
    entry_id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    entry_type    VARCHAR(64),
    brief_message VARCHAR(1024),
    full_message  TEXT,
    entry_time    DATETIME(3)
);

CREATE TABLE IF NOT EXISTS tn_profile (
    profile_id   VARCHAR(64)  NOT NULL PRIMARY KEY,
    display_name VARCHAR(255),
    is_mine      TINYINT(1)   NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tn_bizdoc_content (
    doc_id    VARCHAR(64)  NOT NULL,
    part_name VARCHAR(255) NOT NULL,
    content   LONGBLOB,
    PRIMARY KEY (doc_id, part_name)
);

CREATE TABLE IF NOT EXISTS tn_bizdoc_attribute (
    attribute_id   VARCHAR(64)  NOT NULL PRIMARY KEY,
    attribute_name VARCHAR(255) NOT NULL,
    attribute_type VARCHAR(16)  NOT NULL
);

INSERT IGNORE INTO tn_bizdoc_attribute (attribute_id, attribute_name, attribute_type)
    VALUES ('EDILateFA---------------', 'Late FA', 'STRING');

CREATE TABLE IF NOT EXISTS tn_sf_summary (
    row_id      VARCHAR(64) NOT NULL PRIMARY KEY,
    sender_id   VARCHAR(64),
    receiver_id VARCHAR(64),
    status      INT         NOT NULL,
    half_hour   INT,
    txn_date    DATE,
    total_count INT         NOT NULL,
    UNIQUE (sender_id, receiver_id, status, half_hour, txn_date)
);

CREATE TABLE IF NOT EXISTS tn_chart_docid_map (
    doc_id VARCHAR(64) NOT NULL PRIMARY KEY,
    row_id VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS tn_lfa_summary (
    sender_id   VARCHAR(64) NOT NULL,
    receiver_id VARCHAR(64) NOT NULL,
    txn_date    DATE        NOT NULL,
    half_hour   INT         NOT NULL,
    total_count INT         NOT NULL,
    UNIQUE (sender_id, receiver_id, txn_date, half_hour)
);
