#!/bin/bash
# Builds the web service and runs it in Jetty 9.4 at http://127.0.0.1:8014/WebServiceImpl
# (SOAP service: /WebServiceImpl/services/LinuximagingServiceImpl?wsdl).
# The server home is <build dir>/d2dserver, made on first start from src/main/home and
# stubs/home, never a real install. Settings: BUILD_DIR (default target), D2D_SERVER_PORT (8014).
# To use PostgreSQL, set db_type=postgresql and db_host/db_port/db_user/db_password in
# <build dir>/d2dserver/configfiles/server.cfg; the next start creates the databases.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BUILD=$(mkdir -p "${BUILD_DIR:-$ROOT/target}" && cd "${BUILD_DIR:-$ROOT/target}" && pwd)
PORT=${D2D_SERVER_PORT:-8014}
SERVER_HOME=$BUILD/d2dserver

# The war (exploded in $BUILD/WebServiceImpl), jetty-runner.jar and the stand-in native library
# of webservice/jni/WSJNI in $BUILD/native.
mvn -q -f "$ROOT/pom.xml" package -DskipTests -Dbuild.dir="$BUILD"

# First start: lay out the server home as an installer would.
if [ ! -d "$SERVER_HOME" ]; then
	mkdir -p "$SERVER_HOME"
	if [ -d "$ROOT/stubs/home" ]; then
		cp -r "$ROOT/stubs/home/." "$SERVER_HOME/"
	fi
	cp -r "$ROOT/src/main/home/." "$SERVER_HOME/"
	mkdir -p "$SERVER_HOME/data" "$SERVER_HOME/tmp" "$SERVER_HOME/logs"
fi
java -cp "$BUILD/WebServiceImpl/WEB-INF/lib/*" "$ROOT/bin/CreateDatabases.java" "$SERVER_HOME"

# The environment the code reads: programs run by name from the home, the licence tool under
# <home>/lic, the home of the Live CD share, the server's public key file.
export PATH="$SERVER_HOME/bin:$SERVER_HOME/sbin:$PATH"
export ARCSHCOMP="$SERVER_HOME"
export APP_ROOT="$SERVER_HOME"
export D2DSVR_PUBKEY="$SERVER_HOME/configfiles/server.pub"

cd "$SERVER_HOME"
# The JAX-WS RI defines its wrapper classes through jdk.internal.misc.Unsafe on Java 9+.
exec java --add-opens java.base/jdk.internal.misc=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
	-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog \
	-Dd2d.server.home="$SERVER_HOME" -Dd2d.server.port="$PORT" -Dd2d.server.protocol=http \
	-Djava.library.path="$BUILD/native" \
	-jar "$BUILD/jetty-runner.jar" --host 127.0.0.1 --port "$PORT" --path /WebServiceImpl "$BUILD/WebServiceImpl"
