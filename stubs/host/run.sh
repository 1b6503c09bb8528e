#!/usr/bin/env bash
# The start: builds the app and the host stand-ins, then runs host.AppRunner, which starts MainActivity
# under Robolectric and reads typed commands from standard input (see README.md).
# BUILD_DIR (default target) picks the build folder.
set -euo pipefail
cd "$(dirname "$0")/../.."
B=$(realpath -m "${BUILD_DIR:-target}")
mvn -q -DskipTests -DbuildDir="$B" test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile="$B/host.classpath" </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "$B/test-classes:$B/classes:$(cat "$B/host.classpath")" host.AppRunner "$@"
