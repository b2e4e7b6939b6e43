-- Schema of the web users' realm database (DAO/TomcatAuthorizationDao); always SQLite.
CREATE TABLE IF NOT EXISTS users (
	user_name TEXT,
	user_pass TEXT
);

CREATE TABLE IF NOT EXISTS user_roles (
	user_name TEXT,
	role_name TEXT
);
