#!/bin/sh
# Stand-in for the monitor's own stop.sh in its home folder (the script dbmanager runs to stop the
# monitor service), for a try without a monitor server: ends the placeholder process that the
# stand-in start.sh started.
ROOT=$(cd "$(dirname "$0")" && pwd)
PIDFILE="$ROOT/logs/monitor-standin.pid"
if [ -f "$PIDFILE" ]; then
    kill "$(cat "$PIDFILE")" 2>/dev/null
    rm -f "$PIDFILE"
    echo "monitor stand-in stopped"
fi
exit 0
