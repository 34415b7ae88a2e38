#!/bin/sh
# The monitor's start script in its home folder (<home>/start.sh; dbmanager runs it to start the monitor).
# Starts the monitor server from the built jar beside it (<home>/emonitor.jar and <home>/lib/, copies or links
# of target/emonitor.jar and target/lib) with this folder as its home, as the README's command does, and keeps
# its pid in <home>/monitor.pid; it returns once the monitor has started (at most 120 s), fails if it ends before.
# Arguments go to the monitor; Spring Boot also reads <home>/config/application.properties.
ROOT=$(cd "$(dirname "$0")" && pwd)
if [ ! -e "$ROOT/emonitor.jar" ]; then
    echo "no $ROOT/emonitor.jar"
    exit 1
fi
mkdir -p "$ROOT/log"
cd "$ROOT" || exit 1
nohup java --add-exports jdk.attach/sun.tools.attach=ALL-UNNAMED -Dfile.encoding=UTF-8 -Dweaver.monitor.home="$ROOT" \
    -cp "$ROOT/emonitor.jar:$ROOT/lib/*" weaver.monitor.MonitorApplication "$@" > "$ROOT/log/monitor-console.log" 2>&1 &
PID=$!
echo $PID > "$ROOT/monitor.pid"
i=0
while [ $i -lt 120 ] && ! grep -qs "Started MonitorApplication" "$ROOT/log/monitor-console.log"; do
    if ! kill -0 $PID 2>/dev/null; then
        echo "monitor ended while starting, see $ROOT/log/monitor-console.log"
        rm -f "$ROOT/monitor.pid"
        exit 1
    fi
    sleep 1
    i=$((i + 1))
done
echo "monitor started, pid $PID"
