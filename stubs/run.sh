#!/usr/bin/env bash
# Runs the gateway on localhost with its stand-ins (see README): the Kafka broker of stubs/kafka,
# the auth service / backends / Matomo stand-in of stubs/just-services on ports 9000 and 9001,
# and the gateway itself on port 8080 with a fresh JWT key pair (no key is committed).
# PostgreSQL must already run on 127.0.0.1:5432. Ctrl-C stops everything.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target

bash stubs/kafka/start.sh --background
trap 'kill ${services:-} 2>/dev/null || true; bash stubs/kafka/stop.sh' EXIT

mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "$(cat target/classpath.txt)" stubs/just-services/standin/JustServices.java 9000 9001 \
    > target/just-services.log 2>&1 &
services=$!
for _ in $(seq 120); do grep -q "auth on port" target/just-services.log && break; sleep 1; done
echo "just-services stand-in up (log: target/just-services.log)"

openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out target/jwt-key.pem 2>/dev/null
JUST_COMMON_JWT_PRIVATEKEY=$(openssl pkcs8 -topk8 -nocrypt -in target/jwt-key.pem -outform DER | base64 -w0)
JUST_COMMON_JWT_PUBLICKEY=$(openssl pkey -in target/jwt-key.pem -pubout -outform DER | base64 -w0)
export JUST_COMMON_JWT_PRIVATEKEY JUST_COMMON_JWT_PUBLICKEY

mvn -B spring-boot:run
