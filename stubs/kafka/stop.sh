#!/usr/bin/env bash
# Stand-in for local runs only (not part of the product): stops the real single-node
# Apache Kafka broker that stubs/kafka/start.sh started for the README run command
# (kills the pid in stubs/kafka/target/kafka.pid, waits for a clean shutdown).
#
# Usage: bash stubs/kafka/stop.sh
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PID_FILE="$DIR/target/kafka.pid"
TIMEOUT="${KAFKA_STOP_TIMEOUT:-30}"

if [[ ! -f "$PID_FILE" ]]; then
  echo "Kafka broker not running (no $PID_FILE)"
  exit 0
fi
PID="$(cat "$PID_FILE")"

# Only signal the process if it still is our broker (pids get reused).
if ! kill -0 "$PID" 2>/dev/null || ! tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q 'kafka\.Kafka'; then
  echo "Kafka broker not running (stale pid $PID)"
  rm -f "$PID_FILE"
  exit 0
fi

echo "Stopping Kafka broker (pid $PID) ..."
kill -TERM "$PID"
for ((i = 0; i < TIMEOUT * 2; i++)); do
  if ! kill -0 "$PID" 2>/dev/null; then
    rm -f "$PID_FILE"
    echo "Kafka broker stopped"
    exit 0
  fi
  sleep 0.5
done
echo "Kafka broker did not stop within ${TIMEOUT}s, killing it" >&2
kill -KILL "$PID" 2>/dev/null || true
rm -f "$PID_FILE"
