#!/bin/sh
# Starts the stub server (stubs/server/server.js, a stand-in for the servers the softphone talks to)
# in the background. Makes, when missing, everything in run/: a self-signed certificate for the host
# names in data.json, a Java trust store holding it, and a hosts file mapping those names to
# 127.0.0.1. Prints the JVM flags that point the app at it. Stop it with stop.sh.
set -eu
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${STUB_RUN_DIR:-$DIR/run}
PORT=${PORT:-443}
STOREPASS=changeit
STUB_IP=${STUB_IP:-127.0.0.1}
export STUB_RUN_DIR="$RUN" PORT STUB_IP

cd "$DIR"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
mkdir -p "$RUN"

if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$RUN/server.pid"))"
else
  node server.js --prepare   # run/cert.pem, run/key.pem, run/hosts
  if [ ! -f "$RUN/truststore.jks" ] || [ "$RUN/cert.pem" -nt "$RUN/truststore.jks" ]; then
    rm -f "$RUN/truststore.jks"
    keytool -importcert -noprompt -alias softphone-stub -file "$RUN/cert.pem" \
      -keystore "$RUN/truststore.jks" -storetype JKS -storepass "$STOREPASS" >/dev/null 2>&1 \
      || { echo "keytool failed" >&2; exit 1; }
  fi
  node server.js >>"$RUN/server.log" 2>&1 &
  echo $! >"$RUN/server.pid"
  # Wait until the port answers (up to 15 s).
  i=0
  until curl -sf --cacert "$RUN/cert.pem" --resolve "apps.example:$PORT:$STUB_IP" \
      "https://apps.example:$PORT/dl/manifest.json" >/dev/null 2>&1; do
    i=$((i + 1))
    if [ $i -gt 75 ] || ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
      echo "stub server did not start; see $RUN/server.log" >&2
      exit 1
    fi
    sleep 0.2
  done
  echo "stub server running (pid $(cat "$RUN/server.pid")), log $RUN/server.log"
fi
echo "JVM flags: -Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.jks -Djavax.net.ssl.trustStorePassword=$STOREPASS"
