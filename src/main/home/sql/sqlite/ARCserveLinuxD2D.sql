-- Schema of the server's main database (DAO/CommonDAO.COMMAN_DB_NAME), taken from the SQL in webservice/DAO.
CREATE TABLE IF NOT EXISTS D2DServer (
	RecordID INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT,
	Protocol TEXT,
	Port INTEGER,
	UUID TEXT,
	IsLocal INTEGER,
	ManagedServerUUID TEXT,
	ManagedServerName TEXT,
	ManagedServerWSDL TEXT,
	ManagedServerURL TEXT,
	AuthKey TEXT,
	ManagedServerType INTEGER,
	JobInfoSyncMethod INTEGER
);

CREATE TABLE IF NOT EXISTS Account (
	RecordID INTEGER PRIMARY KEY AUTOINCREMENT,
	Username TEXT,
	Password TEXT,
	LoginFailureTime INTEGER,
	Status INTEGER,
	LastLoginTime BIGINT,
	LoginIP TEXT
);

CREATE TABLE IF NOT EXISTS TargetMachine (
	Name TEXT,
	"User" TEXT,
	Password TEXT,
	OperatingSystem TEXT,
	Description TEXT,
	IsProtected INTEGER,
	JobName TEXT,
	ExcludeVolumes TEXT,
	UUID TEXT,
	LastResult INTEGER,
	LicenseStatus INTEGER,
	RecoveryPointCount INTEGER,
	RecoverySetCount INTEGER,
	MachineType INTEGER,
	BackupLocationType INTEGER
);

CREATE TABLE IF NOT EXISTS JobQueue (
	UUID TEXT,
	JobName TEXT,
	JobType INTEGER,
	TemplateID TEXT,
	TargetName TEXT,
	IsRepeat INTEGER,
	JobStatus INTEGER,
	LastResult INTEGER,
	BackupLocation TEXT,
	Priority INTEGER,
	JobMethod INTEGER
);

CREATE TABLE IF NOT EXISTS JobScript (
	TemplateID TEXT,
	Name TEXT,
	JobType INTEGER,
	BackupLocation TEXT,
	CompressLevel INTEGER,
	EncryptAlgoName TEXT,
	IsTemplate INTEGER,
	ScriptXML TEXT,
	PlanID INTEGER,
	TaskUUID TEXT
);

-- The job counters are only ever changed by +1/-1 in SQL, so they start at 0.
CREATE TABLE IF NOT EXISTS BackupLocation (
	UUID TEXT,
	Location TEXT,
	Username TEXT,
	Password TEXT,
	Free BIGINT,
	Total BIGINT,
	Type INTEGER,
	Time BIGINT,
	IsRunScript INTEGER,
	Script TEXT,
	FreeAlert BIGINT,
	FreeAlertUnit INTEGER,
	JobLimit INTEGER,
	CurrentJobCount INTEGER DEFAULT 0,
	WaitingJobCount INTEGER DEFAULT 0,
	rpsServer TEXT,
	rpsUserName TEXT,
	rpsPassword TEXT,
	rpsProtocol TEXT,
	rpsPort INTEGER,
	rpsUUID TEXT,
	dsUuid TEXT,
	dsName TEXT,
	enableDedup INTEGER
);
