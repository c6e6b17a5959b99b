#!/usr/bin/env bash
# The start command: builds the app, then runs it in its host here, Robolectric (src/test/java/host/AppHost.java).
#   ./run.sh [activity] [-e key value] [-ei key number] [seconds] [tap TEXT | tap X Y | type TEXT | back | wait SECONDS]...
# -Dstub.server=http://127.0.0.1:PORT in JAVA_OPTS points the app's hosts at stand-ins already running there.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=test
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/run.classpath)" host.AppHost "$@"
