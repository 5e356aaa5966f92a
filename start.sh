#!/usr/bin/env bash
# Starts the player in MicroEmulator as a user runs it: builds, starts the stand-in music service
# on a free loopback port, then the emulator with the MIDlet; the service stops when the emulator does.
# Phone storage and RMS live in $PHONE_HOME (default: ./phone). A display is needed (DISPLAY).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:$(cat target/classpath.txt)"
PHONE_HOME=$(mkdir -p "${PHONE_HOME:-phone}" && cd "${PHONE_HOME:-phone}" && pwd)
mkdir -p "$PHONE_HOME/.microemulator/filesystem/c" "$PHONE_HOME/.microemulator/filesystem/e"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -cp "$CP" musicservice.MusicService "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -Duser.home="$PHONE_HOME" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -Dsms.outbox="$PHONE_HOME/sms-outbox.txt" -cp "$CP" \
    org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem \
    --resizableDevice 240 320 KuGouPlayer "$@"
