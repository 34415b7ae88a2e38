#!/usr/bin/env python3
# Stand-in for the managed office system (e-cology / E10) service: serves on 127.0.0.1 the HTTP
# endpoints the monitor's rules call on an E10 service, with fixed sample data.
#   GET /remote/emonitor/druid/datasource   -> {"data": [Druid data source stats]}
#   GET /remote/emonitor/getCurrentMemInfo  -> {"data": {JVM memory sample}}
#   POST /message/send   the message (SMS) interface of the monitor's alerts (SentMessage: point `url` of
#                        <monitor home>/app/conf/ext/sentCustomEcologyEvent.conf at it, with a `phone`); records the JSON
#   GET /message/received -> {"data": [every message received so far]}
# Usage: ecology_stub.py [port]   (default 8091; point a server_info row's serverport at it)
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

DRUID = [
    {"Name": "weaverDruidDataSource", "ActiveCount": 3, "InitialSize": 5, "MaxActive": 100},
    {"Name": "secondDataSource", "ActiveCount": 1, "InitialSize": 2, "MaxActive": 20},
]


def mem():
    return {"SCommitted": 229376, "SUsed": 54265, "ECommitted": 1835008, "EUsed": 870275,
            "TCommitted": 4194304, "TUsed": 1048576, "PCommitted": 0, "PUsed": 0,
            "Mc": 262144, "Mu": 250000, "YGC": 120, "YGCT": 3, "FGC": 2, "FGCT": 1,
            "CurrentTime": int(time.time() * 1000)}


MESSAGES = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/message/send":
            self.send_response(404)
            self.end_headers()
            return
        MESSAGES.append(json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}"))
        self.reply({"code": 0})

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.endswith("/remote/emonitor/druid/datasource"):
            body = {"data": DRUID}
        elif path.endswith("/remote/emonitor/getCurrentMemInfo"):
            body = {"data": mem()}
        elif path == "/message/received":
            body = {"data": MESSAGES}
        else:
            self.send_response(404)
            self.end_headers()
            return
        self.reply(body)

    def reply(self, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
