#!/usr/bin/env bash
# Starts the API server's stand-in (stubs/ApiServer.java) on loopback, then the app under
# Robolectric (src/test/java/.../AppLauncher.java) with its API address pointed at it.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8765}
java stubs/ApiServer.java "$port" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -B -q test -Dtest=AppLauncher -Dapi.base.url="http://127.0.0.1:$port/"
