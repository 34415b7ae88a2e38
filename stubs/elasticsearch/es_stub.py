#!/usr/bin/env python3
# Stand-in for an Elasticsearch node as the robot's migration export (ElasticSearchService.handlerDocker)
# reads it: serves on 127.0.0.1 one index with its mapping and two documents.
#   GET /_mapping                    -> {"<index>":{"mappings":{...}}}
#   GET /<index>/_search?size=N      -> {"hits":{"total":{"value":2},"hits":[...]}}
# Usage: es_stub.py [port]   (default 9200; pass http://127.0.0.1:<port> as the action's url)
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

INDEX = "e10_doc"
MAPPING = {INDEX: {"mappings": {"properties": {"title": {"type": "text"}, "id": {"type": "keyword"}}}}}
DOCS = [{"_index": INDEX, "_id": "1", "_source": {"id": "1", "title": "first"}},
        {"_index": INDEX, "_id": "2", "_source": {"id": "2", "title": "second"}}]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/_mapping":
            body = MAPPING
        elif path == "/" + INDEX + "/_search":
            body = {"hits": {"total": {"value": len(DOCS)}, "hits": DOCS}}
        else:
            self.send_response(404)
            self.end_headers()
            return
        data = json.dumps(body).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9200
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
