#!/bin/sh
# The monitor's stop script in its home folder (<home>/stop.sh; dbmanager runs it to stop the monitor):
# ends the monitor that start.sh started (pid in <home>/monitor.pid).
ROOT=$(cd "$(dirname "$0")" && pwd)
PIDFILE="$ROOT/monitor.pid"
if [ -f "$PIDFILE" ]; then
    kill "$(cat "$PIDFILE")" 2>/dev/null
    rm -f "$PIDFILE"
    echo "monitor stopped"
fi
exit 0
