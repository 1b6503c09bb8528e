#!/usr/bin/env bash
# The start: builds the app and the host stand-ins, then runs host.AppRunner, which starts MainActivity
# under Robolectric and reads typed commands from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/host.classpath)" host.AppRunner "$@"
