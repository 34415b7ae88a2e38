#!/bin/sh
# Stand-in for the monitor's own start.sh in its home folder (the script dbmanager runs to start the
# monitor service in mysqltoh2, import and restore), for a try without a monitor server.
# Copy start.sh, stop.sh and MonitorStandIn.java into the try's monitor home folder. It starts a
# placeholder java process whose command line names the home folder (-Dweaver.monitor.home=<home>), which is
# how dbmanager sees the monitor as running. Unlike the real server it creates no tables.
ROOT=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$ROOT/logs"
nohup java -Dweaver.monitor.home="$ROOT" "$ROOT/MonitorStandIn.java" >> "$ROOT/logs/monitor-standin.log" 2>&1 &
echo $! > "$ROOT/logs/monitor-standin.pid"
echo "monitor stand-in started, pid $!"
