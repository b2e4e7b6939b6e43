-- Schema of the job history database (DAO/JobHistoryDAO). SyncFlag keeps the last RecordID synchronized to the console.
CREATE TABLE IF NOT EXISTS JobHistory (
	RecordID INTEGER PRIMARY KEY AUTOINCREMENT,
	ServerName TEXT,
	TargetName TEXT,
	JobName TEXT,
	JobUUID TEXT,
	JobID BIGINT,
	JobType INTEGER,
	JobMethod INTEGER,
	Status INTEGER,
	ExecuteTime BIGINT,
	FinishTime BIGINT,
	DestinationLocation TEXT,
	EncryptionAlgoName TEXT,
	CompressLevel INTEGER,
	Throughput BIGINT,
	ProcessedData BIGINT,
	ProtectedData BIGINT,
	WriteData BIGINT,
	WriteThroughput BIGINT,
	SourceMachineUUID TEXT,
	SourceMachineName TEXT,
	RpsHostName TEXT,
	RpsUUID TEXT,
	DataStoreName TEXT,
	DataStoreUUID TEXT,
	SessionGUID TEXT,
	OperationType INTEGER
);

CREATE TABLE IF NOT EXISTS SyncFlag (
	RecordID BIGINT
);
