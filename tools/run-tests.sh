#!/bin/sh
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt and framework
# resources when missing, starts the stub server (stubs/server) for the clients' tests, runs
# `mvn test`, then stops the server.
set -eu
cd "$(dirname "$0")/.."
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
stubs/server/start.sh
trap 'stubs/server/stop.sh' EXIT
mvn -B test "$@"
