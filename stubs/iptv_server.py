#!/usr/bin/env python3
"""Stand-in IPTV server for trying StreamFlow on this machine: a small Xtream Codes panel and a
plain M3U host, both on 127.0.0.1. It is not a real panel and streams no video.

Serves, computed from catalogue.json and the request:
  /player_api.php?username=U&password=P&action=get_live_categories|get_live_streams  (JSON)
  /get.php?username=U&password=P&type=m3u_plus&output=ts                              (M3U)
  /playlist.m3u  (playlist.m3u beside this file, "{base}" replaced by this server's address)
Wrong credentials: player_api.php answers {"user_info":{"auth":0}}, get.php HTTP 401.
--api-fails makes player_api.php answer HTTP 500. Anything else: 404.

    python3 stubs/iptv_server.py --port 8000 [--username demo --password demo] [--api-fails]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load_catalogue():
    with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def send(self, code, body, content_type="text/plain; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False), "application/json")

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        opts = self.server.opts
        authorised = query.get("username") == opts.username and query.get("password") == opts.password
        catalogue = load_catalogue()
        if url.path == "/player_api.php":
            if opts.api_fails:
                return self.send(500, "panel API disabled (--api-fails)")
            if not authorised:
                return self.send_json({"user_info": {"auth": 0}})
            action = query.get("action")
            if action == "get_live_categories":
                return self.send_json([
                    {"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                    for c in catalogue["categories"]
                ])
            if action == "get_live_streams":
                return self.send_json([self.stream(c) for c in catalogue["channels"]])
            return self.send(404, "unknown action")
        if url.path == "/get.php":
            if not authorised:
                return self.send(401, "bad credentials")
            return self.send(200, self.m3u(catalogue), "audio/x-mpegurl; charset=utf-8")
        if url.path == "/playlist.m3u":
            with open(os.path.join(HERE, "playlist.m3u"), encoding="utf-8") as f:
                text = f.read().replace("{base}", self.base())
            return self.send(200, text, "audio/x-mpegurl; charset=utf-8")
        self.send(404, "not found")

    def stream(self, channel):
        # Panels mix numbers and strings: ids go out as numbers, num as a string.
        return {
            "num": str(channel["num"]),
            "name": channel["name"],
            "stream_type": "live",
            "stream_id": channel["id"],
            "stream_icon": "%s/logos/%s.png" % (self.base(), channel["id"]),
            "epg_channel_id": channel["epg"],
            "category_id": channel["category"],
        }

    def m3u(self, catalogue):
        names = {c["id"]: c["name"] for c in catalogue["categories"]}
        opts = self.server.opts
        lines = ["#EXTM3U"]
        for c in catalogue["channels"]:
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s/logos/%s.png" tvg-chno="%s" group-title="%s",%s'
                         % (c["epg"], c["name"], self.base(), c["id"], c["num"], names.get(c["category"], ""), c["name"]))
            lines.append("%s/live/%s/%s/%s.ts" % (self.base(), opts.username, opts.password, c["id"]))
        return "\n".join(lines) + "\n"


def main():
    parser = argparse.ArgumentParser(description="Stand-in IPTV server (Xtream panel and M3U host).")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--username", default="demo")
    parser.add_argument("--password", default="demo")
    parser.add_argument("--api-fails", action="store_true", help="player_api.php answers HTTP 500")
    opts = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    server.opts = opts
    print("IPTV stand-in on http://127.0.0.1:%d (account %s / %s%s)"
          % (opts.port, opts.username, opts.password, ", API failing" if opts.api_fails else ""), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
