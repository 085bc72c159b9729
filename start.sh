#!/bin/sh
# Builds if needed, then starts the MongoDB and DMS stand-ins and the capture server (http://localhost:9000).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
MONGODB_PORT="${MONGODB_PORT:-27017}"
java -cp "$CP" mongo.MongoStandIn 127.0.0.1 "$MONGODB_PORT" &
MONGO_PID=$!
java -cp "$CP" dms.DMSServer 127.0.0.1 "${DMS_PORT:-8000}" &
DMS_PID=$!
sleep 2
java --add-opens java.base/java.lang=ALL-UNNAMED -Dpidfile.path=/dev/null -Dhttp.port="${HTTP_PORT:-9000}" \
    -DMONGODB_PORT="$MONGODB_PORT" -cp "$CP" play.core.server.ProdServerStart . &
SERVER_PID=$!
trap 'kill $SERVER_PID $MONGO_PID $DMS_PID 2>/dev/null' EXIT INT TERM
wait $SERVER_PID
