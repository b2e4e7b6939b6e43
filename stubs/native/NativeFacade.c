/*
 * Stand-in for the backup engine's native layer: libNativeFacade.so behind webservice/jni/WSJNI.java.
 * The only node it reaches is this machine; an "SSH login" is a check against /etc/shadow.
 *
 * Shared with the stand-in job programs:
 * - Encoding (encryptString, decryptString, capkiEncryptString, capkiDecryptString):
 *   "ENC1" + lowercase hex of (each UTF-8 byte of the text XOR 0x5a); decoding also takes upper case.
 * - Running-job registry: /dev/shm/ARCD2D<uuid>, one "key=value" per line, rewritten whole by the job
 *   program while it runs (write ARCD2D<uuid>.tmp, then mv: names with a '.' are not records).
 *   Keys: pid=<process to signal>, then JobStatus properties by their Java name, e.g. jobID (> 0, taken
 *   from <home>/data/.jobid), jobType, jobName, targetServer, status, jobPhase, jobMethod, progress,
 *   executeTime, elapsedTime, finishTime (seconds), processedData, throughput; unknown keys are ignored.
 *   The program holds an fcntl write lock on <home>/jobqueue/<uuid>.lck and removes its record at the end.
 *   IsJobRunning: the record exists and its pid is alive. A dead program's record is still listed, so that
 *   CommonService's crash clean-up finds it.
 *   cancelJob sends SIGTERM to pid. controlJob writes its type number to /dev/shm/ARCD2D<uuid>.ctl for the
 *   program to read (types 1 and 4 also send SIGTERM).
 * - Recovery point password: a crypt(3) string ("$6$salt$..."): given by Java for HBBU points, else the
 *   first line of <session folder>/encryptpwdhash.
 * - Node registration (connectNode, removeD2DClientDriver): <home>/data/node_registration, lines
 *   serverName=... and serverUUID=...
 */
#define _GNU_SOURCE
#include <jni.h>
#include <crypt.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <ifaddrs.h>
#include <libgen.h>
#include <netdb.h>
#include <pthread.h>
#include <pwd.h>
#include <shadow.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_ca_arcserve_linuximaging_webservice_jni_WSJNI_##name
#define PKG "com/ca/arcserve/linuximaging/webservice/"
#define REGISTRY "/dev/shm/ARCD2D"
#define MARK "ENC1"
#define XOR_KEY 0x5a
#define ERR_ACCESS_DENIED 5

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;

/* ---- JNI helpers: none leaves an exception pending ---- */

static int cleared(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

/* The UTF-8 bytes of a Java string, NUL-terminated, malloc'd; NULL for a NULL string. */
static char *cstr(JNIEnv *env, jstring s, size_t *len) {
	char *out = NULL;
	jbyteArray arr = NULL;
	if (s == NULL)
		return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	if (cs != NULL)
		arr = (*env)->CallObjectMethod(env, s, mid, cs);
	if (!cleared(env) && arr != NULL) {
		jsize n = (*env)->GetArrayLength(env, arr);
		if ((out = malloc(n + 1)) != NULL) {
			(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
			out[n] = 0;
			if (len)
				*len = n;
		}
	}
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, cls);
	return out;
}

/* A Java string from UTF-8 bytes; NULL on failure. */
static jstring jstr(JNIEnv *env, const char *b, size_t n) {
	jstring out = NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray arr = (*env)->NewByteArray(env, n);
	jstring cs = arr ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
	if (cs != NULL) {
		(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) b);
		out = (*env)->NewObject(env, cls, ctor, arr, cs);
	}
	if (cleared(env))
		out = NULL;
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, cls);
	return out;
}

static jobject new_obj(JNIEnv *env, const char *cls_name) {
	jclass cls = (*env)->FindClass(env, cls_name);
	jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
	jobject o = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
	if (cleared(env))
		o = NULL;
	(*env)->DeleteLocalRef(env, cls);
	return o;
}

/* Calls obj.<name>(sig) with one object argument (or none when sig starts with "()"). */
static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject arg) {
	jobject r = NULL;
	if (obj == NULL)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	if (!cleared(env)) {
		r = (*env)->CallObjectMethod(env, obj, mid, arg);
		if (cleared(env))
			r = NULL;
	}
	(*env)->DeleteLocalRef(env, cls);
	return r;
}

static char *get_str(JNIEnv *env, jobject obj, const char *getter) {
	jstring s = call_obj(env, obj, getter, "()Ljava/lang/String;", NULL);
	char *r = cstr(env, s, NULL);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID mid = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	if (!cleared(env))
		(*env)->CallBooleanMethod(env, list, mid, item);
	cleared(env);
	(*env)->DeleteLocalRef(env, cls);
}

/* Sets the bean property prop from text through whichever setter it has (String, long, int, boolean). */
static void set_prop(JNIEnv *env, jobject obj, const char *prop, const char *val) {
	static const char *sigs[] = { "(Ljava/lang/String;)V", "(J)V", "(I)V", "(Z)V" };
	char name[128];
	snprintf(name, sizeof name, "set%c%s", toupper((unsigned char) prop[0]), prop + 1);
	jclass cls = (*env)->GetObjectClass(env, obj);
	for (int i = 0; i < 4; i++) {
		jmethodID mid = (*env)->GetMethodID(env, cls, name, sigs[i]);
		if (cleared(env))
			continue;
		if (i == 0) {
			jstring s = jstr(env, val, strlen(val));
			(*env)->CallVoidMethod(env, obj, mid, s);
			(*env)->DeleteLocalRef(env, s);
		} else if (i == 1) {
			(*env)->CallVoidMethod(env, obj, mid, (jlong) strtoll(val, NULL, 10));
		} else if (i == 2) {
			(*env)->CallVoidMethod(env, obj, mid, (jint) strtol(val, NULL, 10));
		} else {
			(*env)->CallVoidMethod(env, obj, mid, (jboolean) (!strcmp(val, "1") || !strcasecmp(val, "true")));
		}
		cleared(env);
		break;
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void set_num(JNIEnv *env, jobject obj, const char *prop, long long v) {
	char buf[32];
	snprintf(buf, sizeof buf, "%lld", v);
	set_prop(env, obj, prop, buf);
}

static void set_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject val) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	if (!cleared(env))
		(*env)->CallVoidMethod(env, obj, mid, val);
	cleared(env);
	(*env)->DeleteLocalRef(env, cls);
}

/* The server home as the Java side holds it (ServiceContext); malloc'd or NULL. */
static char *server_home(JNIEnv *env) {
	char *home = NULL;
	jclass cls = (*env)->FindClass(env, PKG "service/ServiceContext");
	jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" PKG "service/ServiceContext;") : NULL;
	jobject ctx = (!cleared(env) && mid) ? (*env)->CallStaticObjectMethod(env, cls, mid) : NULL;
	if (!cleared(env) && ctx)
		home = get_str(env, ctx, "getHomePath");
	(*env)->DeleteLocalRef(env, ctx);
	(*env)->DeleteLocalRef(env, cls);
	return home;
}

/* ---- this machine and its users ---- */

/* Is host (optionally ":port" or "[v6]:port") this machine? No name is resolved. */
static int is_local(const char *host) {
	char h[256], name[256];
	int local = 0;
	if (host == NULL)
		return 0;
	if (host[0] == '[') {
		snprintf(h, sizeof h, "%s", host + 1);
		char *e = strchr(h, ']');
		if (e)
			*e = 0;
	} else {
		snprintf(h, sizeof h, "%s", host);
		char *c = strchr(h, ':');
		if (c && !strchr(c + 1, ':'))
			*c = 0;
	}
	if (!strcasecmp(h, "localhost") || !strncmp(h, "127.", 4) || !strcmp(h, "::1"))
		return 1;
	if (gethostname(name, sizeof name) == 0) {
		name[sizeof name - 1] = 0;
		size_t n = strcspn(name, ".");
		if (!strcasecmp(h, name) || (strlen(h) == n && !strncasecmp(h, name, n)))
			return 1;
	}
	struct ifaddrs *ifs, *i;
	if (getifaddrs(&ifs) != 0)
		return 0;
	for (i = ifs; i && !local; i = i->ifa_next) {
		if (!i->ifa_addr || (i->ifa_addr->sa_family != AF_INET && i->ifa_addr->sa_family != AF_INET6))
			continue;
		socklen_t len = i->ifa_addr->sa_family == AF_INET ? sizeof(struct sockaddr_in) : sizeof(struct sockaddr_in6);
		if (getnameinfo(i->ifa_addr, len, name, sizeof name, NULL, 0, NI_NUMERICHOST) == 0) {
			name[strcspn(name, "%")] = 0;
			local = !strcasecmp(h, name);
		}
	}
	freeifaddrs(ifs);
	return local;
}

/* Does crypt(3) of pwd with the salt of hash give hash? (crypt_r: thread-safe) */
static int crypt_matches(const char *pwd, const char *hash) {
	int ok = 0;
	struct crypt_data *cd = calloc(1, sizeof *cd);
	if (cd != NULL) {
		const char *h = crypt_r(pwd, hash, cd);
		ok = h != NULL && !strcmp(h, hash);
		free(cd);
	}
	return ok;
}

/* Checks user and password as a password login would (shadow entry, crypt(3)). 0 = accepted. */
static int check_login(const char *user, const char *pwd, uid_t *uid, gid_t *gid) {
	struct passwd pw, *pwp = NULL;
	struct spwd sp, *spp = NULL;
	char pbuf[4096], sbuf[4096];
	if (user == NULL || pwd == NULL || getpwnam_r(user, &pw, pbuf, sizeof pbuf, &pwp) != 0 || pwp == NULL)
		return -1;
	const char *hash = pw.pw_passwd;
	if (getspnam_r(user, &sp, sbuf, sizeof sbuf, &spp) == 0 && spp != NULL)
		hash = sp.sp_pwdp;
	if (hash == NULL || hash[0] == 0 || hash[0] == '!' || hash[0] == '*' || !strcmp(hash, "x"))
		return -1;
	int ok = crypt_matches(pwd, hash);
	if (uid)
		*uid = pw.pw_uid;
	if (gid)
		*gid = pw.pw_gid;
	return ok ? 0 : -1;
}

/* May uid/gid access st for bits (4 read, 2 write, 1 search), by the mode bits? */
static int may(const struct stat *st, uid_t uid, gid_t gid, int bits) {
	if (uid == 0)
		return 1;
	int m = st->st_uid == uid ? st->st_mode >> 6 : st->st_gid == gid ? st->st_mode >> 3 : st->st_mode;
	return (m & bits) == bits;
}

/* ---- SSH sessions: handles for logins to this machine ---- */

struct session {
	jlong id;
	uid_t uid;
	gid_t gid;
	struct session *next;
};
static struct session *sessions;
static jlong next_session = 1;

static int find_session(jlong id, uid_t *uid, gid_t *gid) {
	int found = 0;
	pthread_mutex_lock(&mtx);
	for (struct session *s = sessions; s && !found; s = s->next) {
		if (s->id == id) {
			*uid = s->uid;
			*gid = s->gid;
			found = 1;
		}
	}
	pthread_mutex_unlock(&mtx);
	return found;
}

FN(jint, openSSHConnection)(JNIEnv *env, jclass c, jstring host, jstring user, jstring pwd, jobject handle, jint options) {
	char *h = cstr(env, host, NULL), *u = cstr(env, user, NULL), *p = cstr(env, pwd, NULL);
	uid_t uid;
	gid_t gid;
	int rc = !is_local(h) ? -2 : check_login(u, p, &uid, &gid);
	if (rc == 0) {
		struct session *s = malloc(sizeof *s);
		if (s == NULL) {
			rc = -1;
		} else {
			pthread_mutex_lock(&mtx);
			s->id = next_session++;
			s->uid = uid;
			s->gid = gid;
			s->next = sessions;
			sessions = s;
			pthread_mutex_unlock(&mtx);
			if (handle)
				set_num(env, handle, "value", s->id);
		}
	}
	free(h);
	free(u);
	free(p);
	return rc;
}

FN(jint, closeSSHConnection)(JNIEnv *env, jclass c, jlong id) {
	int rc = 1;
	pthread_mutex_lock(&mtx);
	for (struct session **s = &sessions; *s; s = &(*s)->next) {
		if ((*s)->id == id) {
			struct session *gone = *s;
			*s = gone->next;
			free(gone);
			rc = 0;
			break;
		}
	}
	pthread_mutex_unlock(&mtx);
	return rc;
}

static int skip_dots(const struct dirent *d) {
	return strcmp(d->d_name, ".") && strcmp(d->d_name, "..");
}

FN(jint, BrowseFileFolderItemEx)(JNIEnv *env, jclass c, jlong id, jstring folder, jint kind, jint pageSize, jobject out) {
	uid_t uid;
	gid_t gid;
	struct stat st;
	struct dirent **names;
	if (!find_session(id, &uid, &gid))
		return EBADF;
	char *dir = cstr(env, folder, NULL);
	if (dir == NULL || out == NULL) {
		free(dir);
		return EINVAL;
	}
	int n = -1, rc = 0;
	if (stat(dir, &st) != 0)
		rc = errno;
	else if (!may(&st, uid, gid, 5))
		rc = EACCES;
	else if ((n = scandir(dir, &names, skip_dots, alphasort)) < 0)
		rc = errno;
	for (int i = 0, count = 0; i < n; i++) {
		char *path;
		if (count < pageSize && asprintf(&path, "%s/%s", dir, names[i]->d_name) >= 0) {
			if (stat(path, &st) == 0 || lstat(path, &st) == 0) {
				jobject fi = (S_ISDIR(st.st_mode) == (kind == 1)) ? new_obj(env, PKG "jni/model/JFileInfo") : NULL;
				if (fi != NULL) {
					set_prop(env, fi, "strName", names[i]->d_name);
					set_num(env, fi, "NFileSizeLow", (long long) (st.st_size & 0xFFFFFFFFLL));
					set_num(env, fi, "NFileSizeHigh", (long long) (st.st_size >> 32));
					set_num(env, fi, "lastWriteDateTime", (long long) st.st_mtime);
					set_num(env, fi, "creationDateTime", (long long) st.st_mtime);
					list_add(env, out, fi);
					(*env)->DeleteLocalRef(env, fi);
					count++;
				}
			}
			free(path);
		}
		free(names[i]);
	}
	if (n >= 0)
		free(names);
	free(dir);
	return (rc == EACCES || rc == EPERM) ? ERR_ACCESS_DENIED : rc;
}

FN(jint, createDirectory)(JNIEnv *env, jclass c, jlong id, jstring jpath, jstring owner, jstring mode) {
	uid_t uid;
	gid_t gid;
	struct stat st;
	if (!find_session(id, &uid, &gid))
		return EBADF;
	char *path = cstr(env, jpath, NULL);
	if (path == NULL)
		return EINVAL;
	char *parent = strdup(path);
	int rc = 0;
	if (parent == NULL || stat(dirname(parent), &st) != 0)
		rc = parent ? errno : ENOMEM;
	else if (!may(&st, uid, gid, 3))
		rc = EACCES;
	else if (mkdir(path, 0755) != 0)
		rc = errno;
	else if (uid != 0 && chown(path, uid, gid) != 0)
		rc = errno;
	free(parent);
	free(path);
	return rc;
}

FN(jstring, AFGetErrorMsg)(JNIEnv *env, jclass c, jint code) {
	char buf[256];
	const char *msg = code == ERR_ACCESS_DENIED ? "Access is denied" : strerror_r(code, buf, sizeof buf);
	return jstr(env, msg, strlen(msg));
}

/* ---- node facts and registration ---- */

static char *registration_file(JNIEnv *env) {
	char *home = server_home(env), *path = NULL;
	if (home != NULL && asprintf(&path, "%s/data/node_registration", home) < 0)
		path = NULL;
	free(home);
	return path;
}

/* Reads the first "key=value" of each of n keys from a file into vals[i] (size bytes each) in one pass;
 * returns the keys found as bits (1 << i), 0 when none is or there is no file. */
static unsigned read_keys(const char *file, int n, const char *const keys[], char *const vals[], size_t size) {
	char line[1024];
	unsigned found = 0, all = (1u << n) - 1;
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return 0;
	while (found != all && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		for (int i = 0; i < n; i++) {
			size_t k = strlen(keys[i]);
			if (!(found & 1u << i) && !strncmp(line, keys[i], k) && line[k] == '=') {
				snprintf(vals[i], size, "%s", line + k + 1);
				found |= 1u << i;
			}
		}
	}
	fclose(f);
	return found;
}

/* Reads "key=value" from a file into val; 0 if found. */
static int read_key(const char *file, const char *key, char *val, size_t size) {
	return read_keys(file, 1, &key, &val, size) ? 0 : -1;
}

static jobject volumes(JNIEnv *env) {
	char dev[512], dir[512], type[64];
	jobject list = new_obj(env, "java/util/ArrayList");
	FILE *f = fopen("/proc/self/mounts", "r");
	if (list == NULL || f == NULL) {
		if (f)
			fclose(f);
		return list;
	}
	while (fscanf(f, "%511s %511s %63s %*[^\n]", dev, dir, type) == 3) {
		if (strncmp(dev, "/dev/", 5))
			continue;
		jobject v = new_obj(env, PKG "data/VolumeInfo");
		if (v != NULL) {
			set_prop(env, v, "mountOn", dir);
			set_prop(env, v, "type", type);
			list_add(env, list, v);
			(*env)->DeleteLocalRef(env, v);
		}
	}
	fclose(f);
	return list;
}

static int have_program(const char *name) {
	char path[64];
	snprintf(path, sizeof path, "/sbin/%s", name);
	if (access(path, X_OK) == 0)
		return 1;
	snprintf(path, sizeof path, "/usr/sbin/%s", name);
	return access(path, X_OK) == 0;
}

/* Records the managing server, or returns 30 with the owner filled when one is recorded and not forced. */
static int registration(JNIEnv *env, jobject mgr, jint options, jobject out) {
	char owner_uuid[256], owner[256] = "";
	const char *const keys[] = {"serverUUID", "serverName"};
	char *const vals[] = {owner_uuid, owner};
	int rc = 0;
	char *file = registration_file(env);
	if (file == NULL)
		return 0;
	if ((read_keys(file, 2, keys, vals, sizeof owner) & 1) && !(options & 8)) {
		jobject d2d = new_obj(env, PKG "data/D2DServerMgrInfo");
		if (d2d != NULL) {
			set_prop(env, d2d, "serverName", owner);
			set_prop(env, d2d, "serverUUID", owner_uuid);
			set_obj(env, out, "setD2dServer", "(L" PKG "data/D2DServerMgrInfo;)V", d2d);
			(*env)->DeleteLocalRef(env, d2d);
		}
		rc = 30;
	} else if (!(options & 0x10)) {
		char *name = get_str(env, mgr, "getServerName"), *uuid = get_str(env, mgr, "getServerUUID");
		FILE *f = fopen(file, "w");
		if (f != NULL) {
			fprintf(f, "serverName=%s\nserverUUID=%s\n", name ? name : "", uuid ? uuid : "");
			fclose(f);
		}
		free(name);
		free(uuid);
	}
	free(file);
	return rc;
}

FN(jint, connectNode)(JNIEnv *env, jclass c, jstring node, jstring user, jstring pwd, jint port, jint options,
		jobject mgr, jobject out) {
	char buf[512] = "";
	uid_t uid;
	if (out == NULL)
		return EINVAL;
	char *n = cstr(env, node, NULL), *u = cstr(env, user, NULL), *p = cstr(env, pwd, NULL);
	int err1 = 0, err2 = 0;
	if (!is_local(n))
		err1 = 1;
	else if (check_login(u, p, &uid, NULL) != 0)
		err1 = 2;
	else if (uid != 0)
		err1 = 40;
	free(n);
	free(u);
	free(p);
	if (err1 == 0) {
		struct utsname un;
		if (read_key("/etc/os-release", "PRETTY_NAME", buf, sizeof buf) == 0) {
			size_t l = strlen(buf);
			if (l >= 2 && buf[0] == '"' && buf[l - 1] == '"') {
				buf[l - 1] = 0;
				memmove(buf, buf + 1, l - 1);
			}
		} else if (uname(&un) == 0) {
			snprintf(buf, sizeof buf, "%s %s", un.sysname, un.release);
		}
		set_prop(env, out, "osName", buf);
		FILE *f = fopen("/etc/machine-id", "r");
		if (f != NULL && fscanf(f, "%32s", buf) == 1 && strlen(buf) == 32) {
			char id[40];
			snprintf(id, sizeof id, "%.8s-%.4s-%.4s-%.4s-%.12s", buf, buf + 8, buf + 12, buf + 16, buf + 20);
			set_prop(env, out, "nodeUUID", id);
		}
		if (f)
			fclose(f);
		jobject vols = volumes(env);
		set_obj(env, out, "setVolumes", "(Ljava/util/List;)V", vols);
		(*env)->DeleteLocalRef(env, vols);
		if (mgr != NULL)
			err1 = registration(env, mgr, options, out);
		err2 = (have_program("mount.nfs") ? 0 : 1) | (have_program("mount.cifs") ? 0 : 8);
		if (err1 == 0 && err2 != 0)
			err1 = 20;
	}
	set_num(env, out, "errCode1", err1);
	set_num(env, out, "errCode2", err2);
	return 0;
}

FN(jint, removeD2DClientDriver)(JNIEnv *env, jclass c, jstring host, jstring user, jstring pwd, jint port) {
	char *h = cstr(env, host, NULL);
	int local = is_local(h);
	free(h);
	if (!local)
		return 1;
	char *file = registration_file(env);
	if (file != NULL)
		unlink(file);
	free(file);
	return 0;
}

/* ---- running-job registry ---- */

/* Can uuid name a job's record (not empty, no '/' or '.')? */
static int uuid_ok(const char *uuid) {
	return uuid != NULL && *uuid && !strchr(uuid, '/') && !strchr(uuid, '.');
}

/* The pid in a job's record: > 0, 0 when the record has none, -1 without a record, -2 on a read error. */
static long record_pid(const char *uuid) {
	char path[512], val[32];
	if (!uuid_ok(uuid))
		return -1;
	snprintf(path, sizeof path, REGISTRY "%s", uuid);
	if (access(path, F_OK) != 0)
		return errno == ENOENT ? -1 : -2;
	if (read_key(path, "pid", val, sizeof val) != 0)
		return 0;
	return strtol(val, NULL, 10);
}

static int alive(long pid) {
	return pid > 0 && (kill((pid_t) pid, 0) == 0 || errno == EPERM);
}

/* Adds the JobStatus built from a job's record to out, unless it has no job id. */
static void add_record(JNIEnv *env, const char *uuid, jobject out) {
	char path[512], line[2048];
	snprintf(path, sizeof path, REGISTRY "%s", uuid);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return;
	jobject st = new_obj(env, PKG "data/JobStatus");
	if (st != NULL) {
		set_prop(env, st, "uuid", uuid);
		while (fgets(line, sizeof line, f)) {
			line[strcspn(line, "\r\n")] = 0;
			char *eq = strchr(line, '=');
			if (eq == NULL || eq == line)
				continue;
			*eq = 0;
			if (strcmp(line, "pid") && strcmp(line, "uuid"))
				set_prop(env, st, line, eq + 1);
		}
		jclass cls = (*env)->GetObjectClass(env, st);
		jmethodID mid = (*env)->GetMethodID(env, cls, "getJobID", "()J");
		jlong id = cleared(env) ? 0 : (*env)->CallLongMethod(env, st, mid);
		if (!cleared(env) && id != 0)
			list_add(env, out, st);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, st);
	}
	fclose(f);
}

FN(jint, getRunningJobStatusList)(JNIEnv *env, jclass c, jobject out) {
	const char *prefix = strrchr(REGISTRY, '/') + 1;
	if (out == NULL)
		return EINVAL;
	DIR *d = opendir("/dev/shm");
	if (d == NULL)
		return errno;
	struct dirent *e;
	while ((e = readdir(d)) != NULL) {
		const char *uuid = e->d_name + strlen(prefix);
		if (!strncmp(e->d_name, prefix, strlen(prefix)) && uuid_ok(uuid))
			add_record(env, uuid, out);
	}
	closedir(d);
	return 0;
}

FN(jint, getRunningJobStatusListByUUID)(JNIEnv *env, jclass c, jobject out, jobject uuids) {
	if (out == NULL || uuids == NULL)
		return out == NULL ? EINVAL : 0;
	jclass cls = (*env)->GetObjectClass(env, uuids);
	jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
	jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
	jint n = cleared(env) ? 0 : (*env)->CallIntMethod(env, uuids, size);
	for (jint i = 0; i < n && !cleared(env); i++) {
		jstring s = (*env)->CallObjectMethod(env, uuids, get, i);
		char *uuid = cleared(env) ? NULL : cstr(env, s, NULL);
		if (uuid_ok(uuid))
			add_record(env, uuid, out);
		free(uuid);
		(*env)->DeleteLocalRef(env, s);
	}
	(*env)->DeleteLocalRef(env, cls);
	return 0;
}

FN(jint, IsJobRunning)(JNIEnv *env, jclass c, jstring juuid) {
	char *uuid = cstr(env, juuid, NULL);
	long pid = record_pid(uuid);
	free(uuid);
	return pid == -2 ? -1 : alive(pid);
}

FN(jint, cancelJob)(JNIEnv *env, jclass c, jstring juuid) {
	char *uuid = cstr(env, juuid, NULL);
	long pid = record_pid(uuid);
	free(uuid);
	return (pid > 0 && kill((pid_t) pid, SIGTERM) == 0) ? 0 : 1;
}

FN(jint, controlJob)(JNIEnv *env, jclass c, jstring juuid, jint type) {
	char path[512];
	char *uuid = cstr(env, juuid, NULL);
	long pid = record_pid(uuid);
	int rc = 1;
	if (alive(pid)) {
		snprintf(path, sizeof path, REGISTRY "%s.ctl", uuid);
		FILE *f = fopen(path, "w");
		if (f != NULL) {
			fprintf(f, "%d\n", (int) type);
			rc = fclose(f) == 0 ? 0 : errno;
		}
		if (rc == 0 && (type & 5))
			rc = kill((pid_t) pid, SIGTERM) == 0 ? 0 : errno;
	}
	free(uuid);
	return rc;
}

/* ---- encoding, passwords, environment ---- */

static jstring encode(JNIEnv *env, jstring text) {
	size_t n = 0;
	char *b = cstr(env, text, &n);
	char *out = b ? malloc(strlen(MARK) + 2 * n + 1) : NULL;
	jstring r = NULL;
	if (out != NULL) {
		char *o = out + sprintf(out, "%s", MARK);
		for (size_t i = 0; i < n; i++)
			o += sprintf(o, "%02x", (unsigned char) b[i] ^ XOR_KEY);
		r = jstr(env, out, o - out);
	}
	free(out);
	free(b);
	return r;
}

static jstring decode(JNIEnv *env, jstring cipher) {
	size_t n = 0, m = strlen(MARK);
	char *b = cstr(env, cipher, &n);
	jstring r = NULL;
	if (b != NULL && n >= m && !strncmp(b, MARK, m) && (n - m) % 2 == 0
			&& strspn(b + m, "0123456789abcdefABCDEF") == n - m) {
		char *out = malloc((n - m) / 2 + 1);
		for (size_t i = 0; out && i < (n - m) / 2; i++) {
			char hex[3] = { b[m + 2 * i], b[m + 2 * i + 1], 0 };
			out[i] = (char) (strtol(hex, NULL, 16) ^ XOR_KEY);
		}
		if (out != NULL)
			r = jstr(env, out, (n - m) / 2);
		free(out);
	}
	free(b);
	return r;
}

FN(jstring, encryptString)(JNIEnv *env, jclass c, jstring s) {
	return encode(env, s);
}

FN(jstring, decryptString)(JNIEnv *env, jclass c, jstring s) {
	return decode(env, s);
}

FN(jstring, capkiEncryptString)(JNIEnv *env, jclass c, jstring s) {
	return encode(env, s);
}

FN(jstring, capkiDecryptString)(JNIEnv *env, jclass c, jstring s) {
	return decode(env, s);
}

FN(jint, CheckRecoveryPointPasswd)(JNIEnv *env, jclass c, jstring dest, jstring pwd, jboolean hash_given) {
	char hash[512] = "", *file = NULL;
	char *d = cstr(env, dest, NULL), *p = cstr(env, pwd, NULL);
	if (d != NULL && hash_given) {
		snprintf(hash, sizeof hash, "%s", d);
	} else if (d != NULL && asprintf(&file, "%s/encryptpwdhash", d) >= 0) {
		FILE *f = fopen(file, "r");
		if (f != NULL && fgets(hash, sizeof hash, f) == NULL)
			hash[0] = 0;
		hash[strcspn(hash, "\r\n")] = 0;
		if (f)
			fclose(f);
	}
	int rc = (hash[0] && crypt_matches(p ? p : "", hash)) ? 0 : 1;
	free(file);
	free(d);
	free(p);
	return rc;
}

FN(jint, setenv)(JNIEnv *env, jclass c, jstring key, jstring value, jint overwrite) {
	char *k = cstr(env, key, NULL), *v = cstr(env, value, NULL);
	int rc = k == NULL ? -1 : v == NULL ? unsetenv(k) : setenv(k, v, overwrite);
	free(k);
	free(v);
	return rc;
}
