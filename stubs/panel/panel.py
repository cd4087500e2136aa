#!/usr/bin/env python3
"""Stand-in for the app's panel server (and the geo-IP lookup), which can't be had here.

Serves the paths PortalApiClient, PanelEndpoints, PanelLinks, PanelMessages and AppUpdater call,
from the users and services in data.json (or the file given with --data): logins with a device
limit, expiring access tokens and refresh, services with their connection details, location
changes with a cooldown, emergency top-ups, messages and the public lists. State lives in memory.

    python3 stubs/panel/panel.py [--port 8080] [--data stubs/panel/data.json]
"""
import argparse, base64, json, os, re, secrets, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
GB = 1 << 30


def key():
    return base64.b64encode(os.urandom(32)).decode()


class Panel:
    def __init__(self, data):
        self.data = data
        self.users = {u["username"]: u for u in data["users"]}
        self.access = {}    # token -> (username, expires)
        self.refresh = {}   # token -> username
        self.devices = {}   # username -> [device]
        self.location = {}  # service id -> (location id, cooldown end)
        self.started = time.time()
        for u in data["users"]:
            for s in u["services"]:
                s["expireAt"] = (datetime.now(timezone.utc) + timedelta(days=s["expiresInDays"])).isoformat(timespec="milliseconds")
                default = next((l for l in s.get("locations", []) if l.get("isDefault")), None)
                if default:
                    self.location[s["id"]] = (default["id"], 0)

    def tokens(self, username):
        at, rt = secrets.token_hex(16), secrets.token_hex(16)
        self.access[at] = (username, time.time() + self.data["accessTokenSeconds"])
        self.refresh[rt] = username
        return {"accessToken": at, "refreshToken": rt, "user": {"username": username}}

    def user_of(self, headers):
        token = (headers.get("Authorization") or "").removeprefix("Bearer ")
        owner = self.access.get(token)
        if not owner or owner[1] < time.time():
            raise Reply(401, {"error": "TOKEN_EXPIRED" if owner else "UNAUTHORIZED", "message": "Session expired"})
        return self.users[owner[0]]

    def login(self, body):
        name = body.get("identifier") if body.get("mode") == "customer" else body.get("username")
        user = self.users.get(name or "")
        if not user or user["password"] != body.get("password"):
            raise Reply(401, {"error": "INVALID_CREDENTIALS", "message": "Wrong username or password"})
        devices = self.devices.setdefault(user["username"], [])
        info = body.get("device") or {}
        replace = body.get("replaceDeviceId")
        devices[:] = [d for d in devices if d["id"] != replace]
        device = next((d for d in devices if d["installId"] == info.get("installId", info.get("name"))), None)
        if device is None:
            if len(devices) >= self.data["deviceLimit"]:
                raise Reply(403, {"error": "DEVICE_LIMIT", "message": "Device limit reached",
                                  "details": {"limit": self.data["deviceLimit"], "devices": devices}})
            device = {"id": secrets.token_hex(4), "installId": info.get("installId", info.get("name")),
                      "name": info.get("name", "Phone"), "platform": info.get("platform", "android"),
                      "lastSeenAt": datetime.now(timezone.utc).isoformat()}
            devices.append(device)
        return dict(self.tokens(user["username"]), device={"id": device["id"]})

    def service_json(self, user, s):
        used = s["usedTrafficBytes"]
        out = {k: s[k] for k in ("id", "name", "protocols", "expireAt", "totalTrafficBytes", "usedTrafficBytes")}
        out.update(username=user["username"], status=s.get("status", "active"))
        loc = self.location.get(s["id"])
        name = next((l["name"] for l in s.get("locations", []) if loc and l["id"] == loc[0]), s.get("location", ""))
        out["location"] = {"name": name}
        if "fairUse" in s:
            f = s["fairUse"]
            throttled = used >= f["limitBytes"]
            out["fairUse"] = dict(f, usedBytes=used, throttled=throttled,
                                  throttledAt=int(self.started * 1000) if throttled else 0)
        return out

    def service(self, user, sid):
        s = next((s for s in user["services"] if s["id"] == sid), None)
        if s is None:
            raise Reply(404, {"error": "NOT_FOUND", "message": "No such service"})
        return s

    def wireguard(self, user, s, wait=None):
        loc_id, cooldown_end = self.location[s["id"]]
        loc = next(l for l in s["locations"] if l["id"] == loc_id)
        index = user["services"].index(s) + 2
        text = (f"[Interface]\nPrivateKey = {key()}\nAddress = 10.8.0.{index}/32\nDNS = 1.1.1.1\n\n"
                f"[Peer]\nPublicKey = {key()}\nEndpoint = {loc['host']}:51820\nAllowedIPs = 0.0.0.0/0\n")
        return {"text": text, "locationId": loc_id, "locationWaitSeconds": max(0, int(cooldown_end - time.time())) if wait is None else wait,
                "locations": [{"id": l["id"], "name": l["name"], "available": l.get("available", True),
                               "isDefault": l["id"] == loc_id} for l in s["locations"]]}

    def connection(self, user, s):
        out = {}
        if "wireguard" in s["protocols"]:
            out["wireguard"] = self.wireguard(user, s)
        if "v2ray" in s["protocols"]:
            out["v2ray"] = {"links": [f"{v['scheme']}://{secrets.token_hex(8)}@{v['host']}:{v['port']}?security=tls#{v['remark'].replace(' ', '%20')}"
                                      for v in s["v2ray"]]}
        if "openvpn" in s["protocols"]:
            out["radius"] = {"username": user["username"], "password": secrets.token_hex(6), "profiles": [
                {"label": o["label"], "text": f"client\ndev tun\nproto udp\nremote {o['host']} {o['port']}\nauth-user-pass\n"}
                for o in s["openvpn"]]}
        return out

    def change_location(self, user, s, body):
        if "locations" not in s:
            raise Reply(400, {"error": "NOT_SUPPORTED", "message": "This service has no locations"})
        current, cooldown_end = self.location[s["id"]]
        target = next((l for l in s["locations"] if l["id"] == body.get("locationId")), None)
        if target is None or not target.get("available", True):
            raise Reply(400, {"error": "LOCATION_UNAVAILABLE", "message": "That location is not available"})
        if target["id"] == current:
            raise Reply(409, {"error": "ALREADY_ON_LOCATION", "message": "The service is already on this location"})
        wait = int(cooldown_end - time.time())
        if wait > 0:
            raise Reply(429, {"error": "LOCATION_COOLDOWN", "message": "Wait before changing location again",
                              "details": {"waitSeconds": wait}})
        self.location[s["id"]] = (target["id"], time.time() + s["locationWaitSeconds"])
        return {"wireguard": self.wireguard(user, s, wait=s["locationWaitSeconds"])}

    def emergency(self, s, claim):
        e = s.get("emergency")
        ended = s["totalTrafficBytes"] and s["usedTrafficBytes"] >= s["totalTrafficBytes"]
        near = datetime.fromisoformat(s["expireAt"]) - datetime.now(timezone.utc) < timedelta(days=3)
        available = bool(e) and (ended or near) and not s.get("emergencyUsed")
        reason = None if available else ("ALREADY_USED" if s.get("emergencyUsed") else "NOT_ELIGIBLE")
        if not claim:
            return {"available": available, "reason": reason, "small": e and {"mb": e["mb"], "days": e["days"]}}
        if not available:
            raise Reply(400, {"error": reason, "message": "No emergency top-up is available"})
        s["emergencyUsed"] = True
        s["totalTrafficBytes"] += e["mb"] << 20
        s["expireAt"] = (datetime.fromisoformat(s["expireAt"]) + timedelta(days=e["days"])).isoformat(timespec="milliseconds")
        return {"message": f"{e['mb']} MB and {e['days']} day(s) added", "addedMb": e["mb"]}

    def public_profiles(self, base):
        p = self.data["public"]
        return {"profiles": [{"protocol": "ikev2", "format": "sswan", "label": i["label"],
                              "url": f"{base}/api/public/sswan/{n}"} for n, i in enumerate(p["ikev2"])] +
                            [{"protocol": "sstp", "label": s["label"], "url": f"sstp://{s['host']}:{s['port']}"}
                             for s in p["sstp"]]}

    def handle(self, method, path, headers, body, client_ip, base):
        d = self.data
        if method == "POST" and path == "/api/app/login":
            return self.login(body)
        if method == "POST" and path == "/api/app/refresh":
            name = self.refresh.pop(body.get("refreshToken", ""), None)
            if not name:
                raise Reply(401, {"error": "INVALID_REFRESH", "message": "Please log in again"})
            return self.tokens(name)
        if method == "GET" and path == "/api/public/branding":
            return {"links": d["branding"]}
        if method == "GET" and path == "/api/public/app-version":
            return {"latest": d["appVersion"]}
        if method == "GET" and path == "/api/connection-info/public":
            return self.public_profiles(base)
        m = re.fullmatch(r"/api/public/sswan/(\d+)", path)
        if method == "GET" and m:
            return {"remote": {"addr": d["public"]["ikev2"][int(m[1])]["host"], "cert": ""}}
        if method == "GET" and path == "/geoip":
            geo = d["geoip"].get(client_ip)
            return dict(geo, success=True, ip=client_ip) if geo else {"success": False, "ip": client_ip}
        user = self.user_of(headers)
        if method == "GET" and path == "/api/app/me":
            return {"user": {"username": user["username"]}}
        if method == "POST" and path == "/api/app/logout":
            token = (headers.get("Authorization") or "").removeprefix("Bearer ")
            self.access.pop(token, None)
            return {}
        if method == "GET" and path == "/api/app/services":
            return {"services": [self.service_json(user, s) for s in user["services"]]}
        if method == "GET" and path == "/api/app/messages":
            return {"messages": d["messages"]}
        m = re.fullmatch(r"/api/app/services/([^/]+)/(connection|emergency/preview|emergency|location)", path)
        if m:
            s = self.service(user, m[1])
            if m[2] == "connection" and method == "GET":
                return self.connection(user, s)
            if m[2] == "emergency/preview" and method == "GET":
                return self.emergency(s, claim=False)
            if m[2] == "emergency" and method == "POST":
                return self.emergency(s, claim=True)
            if m[2] == "location" and method == "POST":
                return self.change_location(user, s, body)
        raise Reply(404, {"error": "NOT_FOUND", "message": f"No route for {method} {path}"})


class Reply(Exception):
    def __init__(self, code, body):
        super().__init__(body.get("message"))
        self.code, self.body = code, body


def serve(panel, port):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, method):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw.strip() else {}
                with LOCK:
                    base = f"http://{self.headers.get('Host')}"
                    code, out = 200, panel.handle(method, self.path.split("?")[0], self.headers, body,
                                                  self.client_address[0], base)
            except Reply as r:
                code, out = r.code, r.body
            data = json.dumps(out).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

        def log_message(self, fmt, *args):
            print("panel:", fmt % args, flush=True)

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    url = f"http://127.0.0.1:{server.server_port}"
    print(f"Panel stand-in on {url}: start the app with -Dpanel={url} -Dgeoip={url}/geoip", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=8080)
    args.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    a = args.parse_args()
    with open(a.data) as f:
        serve(Panel(json.load(f)), a.port)
