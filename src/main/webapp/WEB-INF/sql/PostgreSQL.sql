CREATE TABLE DATABASE_METADATA (
Version VARCHAR(20) NOT NULL
);

INSERT INTO DATABASE_METADATA (Version) VALUES ('6.10');

CREATE TABLE members (
id BIGSERIAL PRIMARY KEY,
username VARCHAR(255) NOT NULL UNIQUE,
email VARCHAR(255),
first_name VARCHAR(255),
surname VARCHAR(255),
password VARCHAR(255),
submit_pref VARCHAR(50),
created TIMESTAMP,
activated TIMESTAMP
);

CREATE INDEX members_email ON members (email);

CREATE TABLE groups (
id BIGSERIAL PRIMARY KEY,
name VARCHAR(255) NOT NULL,
description VARCHAR(1000),
owner VARCHAR(255),
project BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE INDEX groups_name ON groups (name);

CREATE TABLE member_for_group (
id BIGSERIAL PRIMARY KEY,
member_id BIGINT REFERENCES members (id),
group_id BIGINT REFERENCES groups (id),
listed BOOLEAN NOT NULL DEFAULT FALSE,
editor BOOLEAN NOT NULL DEFAULT FALSE,
deleted BOOLEAN NOT NULL DEFAULT FALSE,
notification VARCHAR(50)
);

CREATE INDEX member_for_group_member ON member_for_group (member_id);

CREATE INDEX member_for_group_group ON member_for_group (group_id);

CREATE TABLE host (
id BIGSERIAL PRIMARY KEY,
name VARCHAR(255) NOT NULL UNIQUE,
alias VARCHAR(255)
);

CREATE TABLE webhook (
id BIGSERIAL PRIMARY KEY,
url VARCHAR(2000) NOT NULL,
events VARCHAR(1000)
);

CREATE TABLE oauth_client (
id BIGSERIAL PRIMARY KEY,
identifier VARCHAR(255) NOT NULL UNIQUE,
redirect_uri VARCHAR(2000),
scopes VARCHAR(1000)
);
