#!/usr/bin/env bash
# The start command: builds, starts the stand-in servers and the app under Robolectric from its
# launcher, then reads typed commands (see stubs/server/standin/Start.java) from standard input.
# The server's ports 80 and 443 need root.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B test-compile -DskipTests dependency:build-classpath -Dmdep.outputFile=target/test.classpath </dev/null >&2
exec java -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/standin-trust.jks -Djavax.net.ssl.trustStorePassword=standin \
  -Drobolectric.usePreinstrumentedJars=false -Dscreenshot.dir=target/screenshots \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test.classpath)" standin.Start
