#!/usr/bin/env bash
# The start: runs the API stand-in (stubs/server) on this machine, then launches an activity
# under Robolectric (src/test/java/launcher/Launcher.java), which prints what its window shows
# and saves a screenshot into launcher-out/.
# Usage: ./start.sh [activity class] [stand-in options, e.g. --latest-version 1.0.1]
#        DATA=peco://movies/3 ./start.sh     gives MainActivity that link
set -euo pipefail
cd "$(dirname "$0")"
activity=${1:-com.callador.peco.view.MainActivity}
shift || true
java stubs/server/standin/ApiStandIn.java 8765 "$@" &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/localhost/8765) 2> /dev/null; do sleep 0.3; done
mvn -q -B test -Dtest=Launcher -Dlaunch="$activity" ${DATA:+-Ddata="$DATA"} ${SECONDS_SHOWN:+-Dseconds="$SECONDS_SHOWN"}
