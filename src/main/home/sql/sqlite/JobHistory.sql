-- Schema of the job history database (DAO/JobHistoryDAO). SyncFlag keeps the last RecordID synchronized to the console.
CREATE TABLE IF NOT EXISTS JobHistory (
	RecordID INTEGER PRIMARY KEY AUTOINCREMENT,
	ServerName TEXT,
	TargetName TEXT,
	JobName TEXT,
	JobUUID TEXT,
	JobID INTEGER,
	JobType INTEGER,
	JobMethod INTEGER,
	Status INTEGER,
	ExecuteTime INTEGER,
	FinishTime INTEGER,
	DestinationLocation TEXT,
	EncryptionAlgoName TEXT,
	CompressLevel INTEGER,
	Throughput INTEGER,
	ProcessedData INTEGER,
	ProtectedData INTEGER,
	WriteData INTEGER,
	WriteThroughput INTEGER,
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
	RecordID INTEGER
);
