#!/usr/bin/env bash
# Stand-in for local runs only (not part of the product): publishes one record to the
# real single-node Apache Kafka broker that stubs/kafka/start.sh runs locally for the
# README run command (e.g. a person or tenant record to try the gateway).
#
# Usage: bash stubs/kafka/produce.sh TOPIC KEY VALUE|@FILE
#   KEY and VALUE are sent as UTF-8 strings, @FILE sends the bytes of FILE as they are;
#   VALUE "" sends a tombstone (null value).
#   e.g. bash stubs/kafka/produce.sh persons p-1 '{"id":"p-1","name":"Ada"}'
#        bash stubs/kafka/produce.sh persons p-1 ""
# Environment: KAFKA_BOOTSTRAP_SERVERS (default localhost:9092)
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
LIB="$DIR/target/lib"

if [[ $# -ne 3 ]]; then
  sed -n '6,11p' "$0" >&2
  exit 2
fi

if ! compgen -G "$LIB/kafka-clients-*.jar" >/dev/null || ! compgen -G "$LIB/slf4j-simple-*.jar" >/dev/null; then
  echo "Copying Kafka jars into $LIB (mvn) ..." >&2
  mvn -B -q -f "$DIR/pom.xml" package
fi

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "$LIB/*" "$DIR/Produce.java" "$@"
