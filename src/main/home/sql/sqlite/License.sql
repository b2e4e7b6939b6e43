-- Schema of the licence database (DAO/LicenseDAO).
CREATE TABLE IF NOT EXISTS LicensedMachine (
	ComponentCode TEXT,
	ServerName TEXT,
	MachineName TEXT,
	MachineType INTEGER,
	SocketNumber INTEGER
);
