#!/usr/bin/env python3
# Stand-in for one E10 service as the robot's e10 plug-in (e-monitor-robot-e10) calls it: serves on
# 127.0.0.1 the /remote/emonitor/* endpoints that ActionECology, CommCacheService, LicenseService and
# JobCollectE10DruidDbPool call, with fixed sample data. Its licence endpoints always refuse.
#   GET  /                                         -> 200 "ok" (ACCESS / ServerRunningState)
#   GET  /remote/emonitor/druid/datasource         -> {"code":200,"data":[Druid data source stats, Druid's key names]}
#   GET|POST /remote/emonitor/<health|getCurrentMemInfo|conn|weaverProp|accesslog|exp|cpu|killThreads|
#        commcache|commcache/set|urlProtect/...|apm/...|code/...|log/...|updateLog|joinCluster|clusterState>
#        (GET for queries without parameters, POST with a JSON body otherwise)
#                                                  -> {"code":200,"data":{"path":..,"params":<posted JSON or null>}}
#   POST /remote/emonitor/license/<anything>       -> {"code":403,"msg":"licence refused (stand-in)"}
#   GET  /nginx_status                             -> nginx stub_status text
# Usage: e10_stub.py [port]   (default 8092; point a serverInfo.json entry's serverUrl at it)
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

DRUID = [
    {"Name": "weaverDruidDataSource", "ActiveCount": 3, "InitialSize": 5, "MaxActive": 100},
]
NGINX = "Active connections: 2 \nserver accepts handled requests\n 10 10 31 \nReading: 0 Writing: 1 Waiting: 1 \n"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json;charset=UTF-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, params):
        path = self.path.split("?")[0]
        if path == "/":
            self.send(200, "ok", "text/plain")
        elif path == "/nginx_status":
            self.send(200, NGINX, "text/plain")
        elif path == "/remote/emonitor/druid/datasource":
            self.send(200, json.dumps({"code": 200, "data": DRUID}))
        elif path.startswith("/remote/emonitor/license/"):
            self.send(200, json.dumps({"code": 403, "msg": "licence refused (stand-in)"}))
        elif path.startswith("/remote/emonitor/"):
            self.send(200, json.dumps({"code": 200, "data": {"path": path[len("/remote/emonitor/"):], "params": params}}))
        else:
            self.send(404, json.dumps({"code": 404}))

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8") if length else ""
        try:
            params = json.loads(raw) if raw else None
        except ValueError:
            params = raw
        self.answer(params)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
