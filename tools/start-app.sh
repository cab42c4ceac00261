#!/bin/sh
# Starts the app the way Android would, with Robolectric as its host, through tools/run-tests.sh: the stub server first, then the
# launcher (src/test/kotlin/.../AppLaunch.kt) creates SoftphoneApp, launches MainActivity, prints the
# text on the screen and writes target/screen.png; then the server stops.
set -eu
exec "$(dirname "$0")/run-tests.sh" -q -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
