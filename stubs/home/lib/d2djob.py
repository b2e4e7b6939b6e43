# Stand-in for the backup engine's job programs (bin/d2dbackup, bin/d2drestore, bin/d2drestorefile):
# what the web service's code reads back from a job, done plainly on this one machine.
#
# A job reads its job script (<home>/jobqueue/<uuid>.js, "key = value" lines written by BackupService
# and RestoreService), takes its id from <home>/data/.jobid, holds an fcntl lock on
# <home>/jobqueue/<uuid>.lck and keeps its record in /dev/shm/ARCD2D<uuid> while it runs (the format
# stubs/native/NativeFacade.c reads), asks the CheckLicense servlet for the node, records the answer as
# the node's LicenseStatus and ends failed unless it is VALID, WILL_EXPIRE or EXPIRED, then writes the
# job history and activity log rows, the JobQueue/TargetMachine results and reports its end to the
# ReceiveJobStatus servlet.
#
# Backup destination layout (read by RestoreService, JasonDAO, BackupInfoXMLDAO, XmlDao, RecoverySetService):
#   <location>/CAD2DNodeList.lst                    {"NodeList": [{Name, RecoveryCount, RecoverySetCount,
#                                                    RecoverySize (string), FirstTime, LastTime, UUID}]}
#   <location>/<node>/RecoveryList.lst              {"RecoveryList": [point entry, ...]}
#   <location>/<node>/RecoverySets, Settings        set starts (space separated); RecoverySetLimit=<n>
#   <location>/<node>/S<10 digits>/backupInfo.xml   BackupType, EncryptAlgo, BackupTime (s), CompressLevel, flags
#   <location>/<node>/S<10 digits>/RecoveryInfo     the point entry as one JSON object
#   <location>/<node>/S<10 digits>/SystemInfo       os, arch, sockets, memory (MB), hostname, uefi
#   <location>/<node>/S<10 digits>/VD/              diskdevices.json and <disk>.json (DiskSize sectors, sector size)
#   <location>/<node>/S<10 digits>/encryptpwdhash   crypt(3) string of the session password, when encrypted
#   <location>/<node>/S<10 digits>/data/            the node's files, as a copy of its volumes (no compression)
import fcntl
import functools
import json
import os
import signal
import socket
import sqlite3
import subprocess
import sys
import time
import urllib.parse
import urllib.request

HOME = None  # set by main()
REGISTRY = "/dev/shm/ARCD2D"
# LicenseResult.getResult() values of VALID, WILL_EXPIRE and EXPIRED
LICENCE_ACCEPTED = ("2", "5", "4")
SUCCEEDED, CANCELLED, FAILED = 1, 2, 3
INFO, ERROR = 1, 2
KIND = {"backup": "Backup", "restore": "Restore", "restorefile": "Restore"}


class JobEnd(Exception):
	def __init__(self, status, message, code=""):
		Exception.__init__(self, message)
		self.status, self.code = status, code


def read_script(path):
	pairs = []
	with open(path, encoding="utf-8") as f:
		for line in f:
			if "=" in line:
				key, value = line.split("=", 1)
				pairs.append((key.strip(), value.strip()))
	return pairs


def decrypt(value):
	"""The reversible encoding of the native stand-in: "ENC1" + hex of (byte XOR 0x5a); other text as is."""
	if value.startswith("ENC1"):
		try:
			return bytes(b ^ 0x5a for b in bytes.fromhex(value[4:])).decode("utf-8")
		except ValueError:
			pass
	return value


def crypt(password, salt):
	return subprocess.run(["perl", "-e", "print crypt($ENV{P}, $ARGV[0])", salt], env=dict(os.environ, P=password),
		capture_output=True, text=True, check=True).stdout


def password_matches(point, password):
	with open(os.path.join(point, "encryptpwdhash")) as f:
		stored = f.readline().strip()
	return crypt(password, stored) == stored


def is_local(host):
	"""This machine as the native stand-in tells it: localhost, 127.*, ::1, its host name or an address
	of its interfaces (one a socket can bind to); no name is resolved."""
	host = (host or "").rsplit(":", 1)[0] if (host or "").count(":") == 1 else (host or "")
	name = socket.gethostname().lower()
	if host.lower() in ("localhost", "::1", name, name.split(".")[0]) or host.startswith("127."):
		return True
	family = socket.AF_INET6 if ":" in host else socket.AF_INET
	try:
		socket.inet_pton(family, host)
		with socket.socket(family) as s:
			s.bind((host, 0))
		return True
	except OSError:
		return False


def sockets():
	with open("/proc/cpuinfo") as f:
		ids = {line.split(":")[1].strip() for line in f if line.startswith("physical id")}
	return max(len(ids), 1)


def locked(path, mode):
	"""The file opened with an exclusive fcntl lock, which Java's FileChannel locks respect."""
	f = open(path, mode)
	fcntl.lockf(f, fcntl.LOCK_EX)
	return f


def rewrite_locked(path, change):
	"""Rewrites a file (created when missing) under an exclusive lock: change(text) gives the new text,
	or None to leave the file as it is. Returns what change gave."""
	with locked(path, "a+") as f:
		f.seek(0)
		text = change(f.read())
		if text is not None:
			f.seek(0)
			f.truncate()
			f.write(text)
	return text


def folder_size(path):
	"""The bytes of the files under a folder, or of path itself when it is no folder; 0 when it is missing."""
	if os.path.lexists(path) and not os.path.isdir(path):
		return os.lstat(path).st_size
	return sum(os.lstat(os.path.join(d, n)).st_size for d, _, names in os.walk(path) for n in names)


@functools.lru_cache(maxsize=None)
def server_config():
	"""<home>/configfiles/server.cfg, read once per job."""
	path = os.path.join(HOME, "configfiles", "server.cfg")
	return dict(read_script(path)) if os.path.exists(path) else {}


def db(name, sql, params):
	"""Runs one statement on the database the web service uses (D2D_DATABASE: sqlite, or postgresql by psql)."""
	if os.environ.get("D2D_DATABASE", "sqlite").strip() == "postgresql":
		cfg = server_config()
		cmd = ["psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", cfg.get("db_host", "127.0.0.1"), "-p", cfg.get("db_port", "5432"),
			"-U", cfg.get("db_user", ""), "-d", name]
		for i, p in enumerate(params):
			cmd += ["-v", "p%d=%s" % (i, "" if p is None else p)]
			sql = sql.replace("?", ":'p%d'" % i, 1)
		subprocess.run(cmd, input=sql, text=True, check=True, env=dict(os.environ, PGPASSWORD=cfg.get("db_password", "")))
		return
	con = sqlite3.connect(os.path.join(HOME, "data", name + ".db"), timeout=60)
	with con:
		con.execute(sql, params)
	con.close()


def next_job_id():
	"""The counter ServiceUtils.getNewJobID shares: the file holds the last id given out."""
	return int(rewrite_locked(os.path.join(HOME, "data", ".jobid"), lambda text: str(int(text.strip() or 0) + 1)))


class Job:
	def __init__(self, kind, script_path):
		self.kind = kind
		self.pairs = read_script(script_path)
		self.script = dict(self.pairs)
		self.uuid = self.script["uuid"]
		self.type = int(self.script.get("jobtype", "0"))
		self.name = self.script.get("jobname", "")
		self.node = self.script.get("targethost", "")
		self.location = self.script.get("sessionlocation", "")
		self.start = int(time.time())
		self.mounted = None
		self.record_path = REGISTRY + self.uuid
		self.lock_path = os.path.join(HOME, "jobqueue", self.uuid + ".lck")
		self.lock = locked(self.lock_path, "a")
		self.id = next_job_id()
		self.fields = {"pid": os.getpid(), "jobID": self.id, "jobType": self.type, "jobName": self.name,
			"targetServer": self.node, "status": 0, "jobMethod": self.script.get("jobmethod", "0"), "progress": 0,
			"executeTime": self.start, "backupLocation": self.location,
			"compressLevel": self.script.get("compression", "0"), "encryptAlgoName": self.script.get("encryptalgo", "")}
		self.update()

	def values(self, key):
		return [v for k, v in self.pairs if k == key]

	def update(self, **fields):
		self.fields.update(fields)
		self.fields["elapsedTime"] = int(time.time()) - self.start
		with open(self.record_path + ".tmp", "w") as f:
			f.writelines("%s=%s\n" % item for item in self.fields.items())
		os.rename(self.record_path + ".tmp", self.record_path)

	def log(self, severity, message, code=""):
		db("ActivityLog", "insert into ActivityLog (ServerName, TargetName, JobName, JobUUID, JobID, Type, Time, Message, "
			"ErrorCode, SourceMachineUUID, JobType) values (?,?,?,?,?,?,?,?,?,?,?)",
			(socket.gethostname(), self.node, self.name, self.uuid, self.id, severity, int(time.time()), message, code,
			self.script.get("targetuuid"), self.type))

	def check_licence(self):
		url = os.environ.get("D2D_SERVER_CHECKLICENSE_URL")
		if not url:
			raise JobEnd(FAILED, "The license of node %s cannot be checked: no license service is known." % self.node,
				"Common_License_Failure")
		query = urllib.parse.urlencode({"machineName": self.node, "machineType": 0, "socketNumber": sockets(),
			"machineUUID": self.script.get("targetuuid", "")})
		with urllib.request.urlopen(url + query, timeout=300) as answer:
			result = answer.read().decode().strip()
		db("ARCserveLinuxD2D", "update TargetMachine set LicenseStatus=? where Name=?", (result, self.node))
		if result not in LICENCE_ACCEPTED:
			raise JobEnd(FAILED, "The license check failed for node %s (license status %s)." % (self.node, result),
				"Common_License_Failure")

	def destination(self):
		"""The session location as a local folder, mounted under <home>/tmp for NFS (1) and CIFS (2)."""
		kind = int(self.script.get("sessionlocationtype", "0"))
		if kind in (1, 2):
			self.mounted = os.path.join(HOME, "tmp", "job_" + self.uuid)
			os.makedirs(self.mounted, exist_ok=True)
			if kind == 2:
				cmd = ["mount.cifs", self.location, self.mounted, "-o",
					"username=" + self.script.get("sessionlocationusername", "")]
			else:
				cmd = ["mount", self.location, self.mounted, "-o", "timeo=50,retry=0"]
			env = dict(os.environ, PASSWD=decrypt(self.script.get("sessionlocationpasswd", "")))
			if subprocess.run(cmd, env=env).returncode != 0:
				raise JobEnd(FAILED, "Cannot connect to the backup destination %s." % self.location,
					"Common_CantConnectSessionLocation")
			return self.mounted
		if kind not in (3, 4):
			raise JobEnd(FAILED, "The backup destination %s cannot be reached from this server." % self.location,
				"Common_CantConnectSessionLocation")
		if not os.path.isdir(self.location):
			raise JobEnd(FAILED, "The backup destination %s does not exist." % self.location, "Browser_PathNotFound")
		return self.location

	def recovery_point(self):
		"""The folder of the job's recovery point, once its session password (if any) is checked."""
		point = os.path.join(self.destination(), self.script.get("recoverypoint", ""))
		if not os.path.isfile(os.path.join(point, "backupInfo.xml")):
			raise JobEnd(FAILED, "The recovery point %s is not available." % self.script.get("recoverypoint"),
				"Common_Error_Session_NO_Exist")
		if os.path.exists(os.path.join(point, "encryptpwdhash")) and not password_matches(point,
				decrypt(self.script.get("encryptpasswd", ""))):
			raise JobEnd(FAILED, "The session password of the recovery point is wrong.", "Common_InvalidPassword")
		return point

	def finish(self, status, message, code, processed=0):
		elapsed = max(int(time.time()) - self.start, 1)
		self.log(INFO if status == SUCCEEDED else ERROR, message, code)
		db("JobHistory", "insert into JobHistory (ServerName, TargetName, JobName, JobUUID, JobID, JobType, JobMethod, Status, "
			"ExecuteTime, FinishTime, DestinationLocation, EncryptionAlgoName, CompressLevel, Throughput, ProcessedData, "
			"WriteData, SourceMachineUUID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
			("", self.node, self.name, self.uuid, self.id, self.type, self.fields["jobMethod"], status, self.start,
			int(time.time()), self.location, self.fields["encryptAlgoName"], self.fields["compressLevel"],
			processed // elapsed, processed, processed, self.script.get("targetuuid")))
		db("ARCserveLinuxD2D", "update JobQueue set JobStatus=?, LastResult=? where UUID=?", (status, status, self.uuid))
		if self.kind == "backup":
			db("ARCserveLinuxD2D", "update TargetMachine set LastResult=? where Name=?", (status, self.node))

	def close(self, status):
		"""Drops the running record and the queue files, then tells the web service that the job ended."""
		if self.mounted:
			subprocess.run(["umount", "-fl", self.mounted])
			os.rmdir(self.mounted)
		for path in (self.record_path, self.record_path + ".ctl", self.lock_path,
				os.path.join(HOME, "jobqueue", self.uuid + ".js")):
			if os.path.exists(path):
				os.remove(path)
		query = urllib.parse.urlencode({"jobUUID": self.uuid, "sessionLocation": self.location, "targetName": self.node,
			"jobStatus": status, "jobID": self.id, "jobType": self.type})
		with urllib.request.urlopen(os.environ["D2D_SERVER_URL"] + "/WebServiceImpl/ReceiveJobStatus?" + query,
				timeout=300) as answer:
			answer.read()


def cancelled(signum, frame):
	raise JobEnd(CANCELLED, "The job was canceled.")


def main(kind, work):
	"""Runs one job: `<program> --jobscript <file>`; work(job) does the job's own part and returns its summary."""
	global HOME
	args = sys.argv[1:]
	if len(args) != 2 or args[0] != "--jobscript":
		sys.exit("usage: %s --jobscript <file>" % os.path.basename(sys.argv[0]))
	# The server home is the one whose job queue holds the script (the program may be found elsewhere on PATH).
	HOME = os.path.dirname(os.path.dirname(os.path.realpath(args[1])))
	signal.signal(signal.SIGTERM, cancelled)
	job = Job(kind, args[1])
	# The web service never reads this process's output: everything goes to the job's log file,
	# <home>/logs/logs/d2d-job-<job id>.log, which the database purge removes with the job's history.
	os.makedirs(os.path.join(HOME, "logs", "logs"), exist_ok=True)
	log = os.open(os.path.join(HOME, "logs", "logs", "d2d-job-%s.log" % job.id), os.O_WRONLY | os.O_CREAT | os.O_APPEND)
	os.dup2(log, 1)
	os.dup2(log, 2)
	status = FAILED
	try:
		try:
			db("ARCserveLinuxD2D", "update JobQueue set JobStatus=5 where UUID=?", (job.uuid,))
			job.log(INFO, "%s job started." % KIND[kind])
			job.check_licence()
			if not is_local(job.node):
				raise JobEnd(FAILED, "Cannot connect to node %s." % job.node, "Common_ErrorOccursInService")
			message, processed = work(job)
			status = SUCCEEDED
			job.finish(status, message, "", processed)
		except JobEnd as end:
			status = end.status
			job.finish(status, str(end), end.code)
		except Exception as e:
			job.finish(FAILED, "%s job failed: %s" % (KIND[kind], e), "Common_ErrorOccursInService")
			raise
	finally:
		signal.signal(signal.SIGTERM, signal.SIG_IGN)
		job.close(status)
