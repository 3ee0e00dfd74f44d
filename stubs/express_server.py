#!/usr/bin/env python3
"""Stand-in for the servers that the parcel-tracking app calls, which can't be had here: the
couriers' tracking API (GET /query), the branch-office API (POST /network) and the update server
(GET /update.json and the file it names). It answers from a JSON data file.

Usage: express_server.py [port] [data.json]   (defaults: 8090 and data.json beside this file)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
DATA = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else
                       os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def fields(query):
    return {k: v[0] for k, v in parse_qs(query).items()}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url, data = urlparse(self.path), load()
        if url.path == "/query":
            q = fields(url.query)
            for parcel in data["parcels"]:
                if parcel["com"] == q.get("com") and parcel["nu"] == q.get("nu"):
                    return self.answer(200, {"status": "1", "message": "ok", "data": parcel["events"]})
            return self.answer(200, {"status": "0", "message": "单号不存在或者已经过期"})
        if url.path == "/update.json":
            return self.answer(200, data["update"])
        if url.path == urlparse(data["update"]["fileUrl"]).path:
            with open(os.path.join(os.path.dirname(DATA), data["update_file"]), "rb") as f:
                return self.answer(200, f.read(), "application/vnd.android.package-archive")
        self.answer(404, "not found", "text/plain; charset=utf-8")

    def do_POST(self):
        url, data = urlparse(self.path), load()
        form = fields(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        if url.path != "/network":
            return self.answer(404, "not found", "text/plain; charset=utf-8")
        if form.get("method") != "searchnetwork":
            return self.answer(200, {"status": 400, "message": "unknown method"})
        branches = [b for n in data["networks"]
                    if str(n["company"]) == form.get("company") and n["area"] == form.get("area")
                    for b in n["branches"]]
        offset, size = int(form.get("offset", 0)), int(form.get("size", 50))
        self.answer(200, {"status": 200, "netList": branches[offset:offset + size]})


if __name__ == "__main__":
    print("express stand-in on port %d, data %s" % (PORT, DATA), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
