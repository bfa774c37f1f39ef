#!/usr/bin/env bash
# The start: builds the app and runs it under Robolectric (the host) through the runner
# stubs/host/com/talnora/android/followme/host/Start.java, with the stand-in server of stubs/server.
# Usage: ./start.sh [--activity NAME [--extra key=value]... | --uri URI] [--location LAT,LON] [--tap TEXT | --type TEXT | --menu TITLE | --link URL | --back]...
set -euo pipefail
cd "$(dirname "$0")"
args=""
for a in "$@"; do args+="'${a//\'/\'\\\'\'}' "; done
server=stubs/server/serve.sh
if [ -f "$server" ]; then
	bash "$server" target
	trap 'bash "$server" target stop' EXIT
fi
mvn -B -q test -Dtest=Start -DredirectTestOutput=false "-Dstart.args=$args"
