#!/usr/bin/env bash
# Starts the game under Robolectric with the host driver (stubs/host/host/Driver.java) reading typed commands.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$(cat target/cp.txt):target/classes:target/test-classes:target/monitor/classes.jar" "${MAIN:-host.Driver}" "$@"
