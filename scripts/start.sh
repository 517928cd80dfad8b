#!/usr/bin/env bash
# Starts the app: serves the data server's stand-in (stubs/data-server) on 127.0.0.1, launches
# MainActivity under Robolectric, sets that server in Settings, syncs and prints what Home shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${PORT:-8765}"
python3 -m http.server -b 127.0.0.1 "$port" -d stubs/data-server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dfueltrack.baseUrl="http://127.0.0.1:$port/" | sed -n '/^Home:/,/^End of Home/p'
