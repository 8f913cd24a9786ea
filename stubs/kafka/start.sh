#!/usr/bin/env bash
# Stand-in for local runs only (not part of the product): runs a real single-node
# Apache Kafka broker (KRaft mode, jars from Maven Central) on localhost:9092 for the
# README run command.
#
# Usage: bash stubs/kafka/start.sh [--background]
#   (no flag)     run the broker in the foreground (Ctrl-C stops it)
#   --background  start it in the background, pid -> stubs/kafka/target/kafka.pid,
#                 log -> stubs/kafka/target/kafka.log; waits until localhost:9092
#                 accepts connections (KAFKA_START_TIMEOUT seconds, default 60)
# Environment:   KAFKA_DATA_DIR   data directory (default stubs/kafka/target/data)
#                KAFKA_HEAP_OPTS  JVM heap options (default -Xms256m -Xmx512m)
# Stop with:     bash stubs/kafka/stop.sh
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
LIB="$TARGET/lib"
DATA_DIR="${KAFKA_DATA_DIR:-$TARGET/data}"
EFFECTIVE_CONFIG="$TARGET/server.properties"
PID_FILE="$TARGET/kafka.pid"
LOG_FILE="$TARGET/kafka.log"
HOST=127.0.0.1
PORT=9092
TIMEOUT="${KAFKA_START_TIMEOUT:-60}"

BACKGROUND=false
for arg in "$@"; do
  case "$arg" in
    --background|-b) BACKGROUND=true ;;
    -h|--help) sed -n '2,15p' "$0"; exit 0 ;;
    *) echo "start.sh: unknown argument: $arg" >&2; exit 2 ;;
  esac
done

port_open() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }

is_our_broker() { # pid -> true if it is a live kafka.Kafka process
  local pid="$1"
  [[ -n "$pid" ]] && kill -0 "$pid" 2>/dev/null \
    && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q 'kafka\.Kafka'
}

mkdir -p "$TARGET"

# Already running?
if [[ -f "$PID_FILE" ]] && is_our_broker "$(cat "$PID_FILE")"; then
  echo "Kafka broker already running (pid $(cat "$PID_FILE")) on localhost:$PORT"
  exit 0
fi
if port_open; then
  echo "start.sh: port $PORT on $HOST is already in use by another process" >&2
  exit 1
fi

# 1. Broker jars from Maven Central (once).
if ! compgen -G "$LIB/kafka_2.13-*.jar" >/dev/null || ! compgen -G "$LIB/slf4j-simple-*.jar" >/dev/null; then
  echo "Copying Kafka broker jars into $LIB (mvn) ..."
  mvn -B -q -f "$DIR/pom.xml" package
fi

# 2. Effective config: the checked-in server.properties plus an absolute log.dirs
#    (a later key wins in java.util.Properties).
mkdir -p "$DATA_DIR"
DATA_DIR="$(cd "$DATA_DIR" && pwd)"
{
  cat "$DIR/server.properties"
  echo
  echo "# --- appended by start.sh ---"
  echo "log.dirs=$DATA_DIR"
} >"$EFFECTIVE_CONFIG"

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
LOG_OPTS=(
  -Dorg.slf4j.simpleLogger.logFile=System.out
  -Dorg.slf4j.simpleLogger.defaultLogLevel=info
  -Dorg.slf4j.simpleLogger.showDateTime=true
  "-Dorg.slf4j.simpleLogger.dateTimeFormat=yyyy-MM-dd HH:mm:ss,SSS"
  -Dorg.slf4j.simpleLogger.showThreadName=false
  -Dorg.slf4j.simpleLogger.showShortLogName=true
  # the full config dumps and per-partition chatter are very long at INFO
  -Dorg.slf4j.simpleLogger.log.org.apache.kafka.common.config=warn
  -Dorg.slf4j.simpleLogger.log.state.change.logger=warn
  -Dorg.slf4j.simpleLogger.log.org.apache.kafka.storage.internals.log=warn
  -Dorg.slf4j.simpleLogger.log.kafka.log=warn
)
# shellcheck disable=SC2206
HEAP_OPTS=(${KAFKA_HEAP_OPTS:--Xms256m -Xmx512m})

# 3. Format the storage once (random cluster id, single-node dynamic quorum).
if [[ ! -f "$DATA_DIR/meta.properties" ]]; then
  CLUSTER_ID="$("$JAVA" "${LOG_OPTS[@]}" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn \
      -cp "$LIB/*" kafka.tools.StorageTool random-uuid | tail -n 1)"
  echo "Formatting Kafka storage in $DATA_DIR (cluster id $CLUSTER_ID) ..."
  "$JAVA" "${LOG_OPTS[@]}" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "$LIB/*" \
      kafka.tools.StorageTool format --config "$EFFECTIVE_CONFIG" \
      --cluster-id "$CLUSTER_ID" --standalone --ignore-formatted
fi

CMD=("$JAVA" "${HEAP_OPTS[@]}" -XX:+UseG1GC -Djava.awt.headless=true "${LOG_OPTS[@]}"
     -cp "$LIB/*" kafka.Kafka "$EFFECTIVE_CONFIG")

# 4. Run.
if ! $BACKGROUND; then
  echo "Starting Kafka broker on localhost:$PORT (foreground, Ctrl-C to stop) ..."
  echo $$ >"$PID_FILE"   # exec keeps this pid, so stop.sh works from another shell too
  exec "${CMD[@]}"
fi

echo "Starting Kafka broker on localhost:$PORT in the background (log: $LOG_FILE) ..."
nohup "${CMD[@]}" >"$LOG_FILE" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$PID_FILE"

for ((i = 0; i < TIMEOUT * 2; i++)); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "start.sh: Kafka broker exited during startup; last log lines:" >&2
    tail -n 30 "$LOG_FILE" >&2 || true
    rm -f "$PID_FILE"
    exit 1
  fi
  if port_open; then
    echo "Kafka broker is up on localhost:$PORT (pid $PID)"
    exit 0
  fi
  sleep 0.5
done
echo "start.sh: Kafka broker (pid $PID) did not accept connections on port $PORT within ${TIMEOUT}s; stopping it, see $LOG_FILE" >&2
"$DIR/stop.sh" >/dev/null 2>&1 || true
exit 1
