-- Schema of the activity log database (DAO/ActivityLogDAO). SyncFlag keeps the last RecordID synchronized to the console.
CREATE TABLE IF NOT EXISTS ActivityLog (
	RecordID INTEGER PRIMARY KEY AUTOINCREMENT,
	ServerName TEXT,
	TargetName TEXT,
	JobName TEXT,
	JobUUID TEXT,
	JobID BIGINT,
	Type BIGINT,
	Time BIGINT,
	Message TEXT,
	ErrorCode TEXT,
	SourceMachineUUID TEXT,
	SourceMachineName TEXT,
	JobType INTEGER
);

CREATE TABLE IF NOT EXISTS SyncFlag (
	RecordID BIGINT
);
