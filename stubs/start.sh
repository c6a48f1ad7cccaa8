#!/usr/bin/env bash
# Starts the stand-ins (see README) and the service in one JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
JVM_ARGS="${JVM_ARGS:-}"

# Microsoft Graph and AAD/Okta sign-in stand-in (GraphStandIn): a key and certificate made now for
# the host names it answers for, a trust store with that certificate for the service's JVM, and the
# service's proxy setting pointed at the stand-in's CONNECT proxy.
GRAPH_DIR="$PWD/target/graph-standin"
GRAPH_PASS=graph-standin
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
rm -rf "$GRAPH_DIR" && mkdir -p "$GRAPH_DIR"
"$KEYTOOL" -genkeypair -alias graph-standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=graph.microsoft.com \
  -ext SAN=dns:graph.microsoft.com,dns:login.microsoftonline.com,dns:login.windows.net,dns:acme.okta.com \
  -storetype PKCS12 -keystore "$GRAPH_DIR/server.p12" -storepass "$GRAPH_PASS"
"$KEYTOOL" -exportcert -alias graph-standin -keystore "$GRAPH_DIR/server.p12" -storepass "$GRAPH_PASS" \
  -rfc -file "$GRAPH_DIR/graph-standin.crt"
"$KEYTOOL" -importcert -noprompt -alias graph-standin -file "$GRAPH_DIR/graph-standin.crt" \
  -storetype PKCS12 -keystore "$GRAPH_DIR/truststore.p12" -storepass "$GRAPH_PASS"
JVM_ARGS="$JVM_ARGS -Dstubs.graph.keyStore=$GRAPH_DIR/server.p12 -Dstubs.graph.storePassword=$GRAPH_PASS"
JVM_ARGS="$JVM_ARGS -Djavax.net.ssl.trustStore=$GRAPH_DIR/truststore.p12"
JVM_ARGS="$JVM_ARGS -Djavax.net.ssl.trustStorePassword=$GRAPH_PASS -Djavax.net.ssl.trustStoreType=PKCS12"
JVM_ARGS="$JVM_ARGS -Dpc.proxyHost=localhost -Dpc.proxyPort=3128"

exec mvn -B spring-boot:run -Dstart-class=com.zallavia.stubs.StandIns \
  -Dspring-boot.run.jvmArguments="$JVM_ARGS" "$@"
