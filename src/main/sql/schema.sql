-- Tables, sequence and function of TraderEJB's SQL; safe to load again: mariadb -uroot < src/main/sql/schema.sql

-- behind jdbc/OracleDS (its connections run in sql_mode=ORACLE)
CREATE DATABASE IF NOT EXISTS oracleds;

CREATE TABLE IF NOT EXISTS oracleds.trade_order (
    message_id      INT PRIMARY KEY,
    context_id      VARCHAR(100),
    symbol          VARCHAR(30),
    price           DECIMAL(12,2),
    quantity        INT,
    trade_date_time DATETIME(3),
    server_name     VARCHAR(100)
);

CREATE SEQUENCE IF NOT EXISTS oracleds.trade_seq;

CREATE OR REPLACE FUNCTION oracleds.sleep_wait(seconds INT) RETURNS INT NO SQL
    RETURN SLEEP(seconds);

-- behind jdbc/OracleDS2
CREATE DATABASE IF NOT EXISTS oracleds2;

CREATE TABLE IF NOT EXISTS oracleds2.trade_message (
    message_id INT PRIMARY KEY,
    context_id VARCHAR(100),
    message    VARCHAR(4000)
);
