#!/bin/sh
# Starts the app the way Android would, with Robolectric as its host: the stub server first, then the
# launcher (src/test/kotlin/.../AppLaunch.kt) creates SoftphoneApp, launches MainActivity, prints the
# text on the screen and writes target/screen.png; then the server stops.
set -eu
cd "$(dirname "$0")/.."
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
stubs/server/start.sh
trap 'stubs/server/stop.sh' EXIT
mvn -B -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
