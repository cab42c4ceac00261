#!/bin/sh
# Stops the stub server that start.sh started (by the pid it wrote).
set -eu
RUN=${STUB_RUN_DIR:-$(cd "$(dirname "$0")" && pwd)/run}
if [ -f "$RUN/server.pid" ]; then
  PID=$(cat "$RUN/server.pid")
  if kill "$PID" 2>/dev/null; then
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
    echo "stub server stopped (pid $PID)"
  fi
  rm -f "$RUN/server.pid"
else
  echo "stub server not running"
fi
