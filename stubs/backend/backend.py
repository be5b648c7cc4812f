# Stand-in for the app's web services, for tests and local runs: an HTTP(S) proxy on 127.0.0.1 that
# answers every host the app calls itself, from data.json (the catalogue) and its own store (users,
# show subscriptions). Start: python3 backend.py [--state DIR]; prints PORT=.. TRUSTSTORE=.. PASSWORD=..
import argparse
import hashlib
import json
import os
import secrets
import socketserver
import sqlite3
import ssl
import subprocess
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# every host the app's code calls
HOSTS = ["bda.example", "streams.example", "bda.stream.example", "norrolia.example", "service.example"]
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


class BadRequest(Exception):
    pass


# ---- catalogue (data.json) ----

def recordings(day, show):
    """A show's recordings, newest first (the app puts a year header before each run of one year)."""
    rows = [{"md5_id": hashlib.md5(r["streamurl"].encode()).hexdigest(), "streamurl": r["streamurl"],
             "crdate": r["crdate"], "streamsize": str(r["streamsize"]), "streamname": show["title"],
             "artists": r.get("artists", show["artists"]), "shows": show["shows"],
             "streamday": day["title"], "sessions": str(r["sessions"])} for r in show["recordings"]]
    return sorted(rows, key=lambda r: r["crdate"], reverse=True)


def show_row(day, show):
    recs = recordings(day, show)
    return {"title": show["title"], "artists": show["artists"], "shows": show["shows"],
            "infos": str(len(recs)), "crdate": recs[0]["crdate"] if recs else "1970-01-01 00:00:00"}


def day_row(day):
    artists = []
    for s in day["shows"]:
        if s["artists"] not in artists:
            artists.append(s["artists"])
    return {"title": day["title"], "artists": ", ".join(artists),
            "shows": ", ".join(s["shows"] for s in day["shows"])}


def bassdrive(q):
    """view "day": the days; webservice (a day's title): its shows; plus streamname (a show's
    title): that show's recordings."""
    if q.get("view") == "day":
        data = [day_row(d) for d in DATA["days"]]
    elif q.get("webservice") is not None:
        days = [d for d in DATA["days"] if d["title"] == q["webservice"]]
        if q.get("streamname") is not None:
            data = [r for d in days for s in d["shows"] if s["title"] == q["streamname"]
                    for r in recordings(d, s)]
        else:
            data = [show_row(d, s) for d in days for s in d["shows"]]
    else:
        raise BadRequest("need view or webservice")
    return {"reg::bassdrive::": {"select": {"data": data}}}


def radios(q):
    # grouped by kbps, highest first: the app puts a header before each run of one kbps value
    return {"data": sorted(DATA["radios"], key=lambda r: -int(r["kbps"]))}


def stations(q):
    # grouped by file: the app puts a header before each run of one file
    return {"data": sorted(DATA["stations"], key=lambda r: r["file"])}


# ---- users and subscriptions (own store) ----

class Store:
    def __init__(self, path):
        self.db = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
        self.db.row_factory = sqlite3.Row
        self.lock = threading.Lock()
        self.run("CREATE TABLE IF NOT EXISTS users (id TEXT, firstname TEXT, lastname TEXT, "
                 "birthdate TEXT, email TEXT, password TEXT, timezone TEXT)")
        self.run("CREATE TABLE IF NOT EXISTS subs (registration_id TEXT, show_name TEXT, "
                 "UNIQUE (registration_id, show_name))")

    def run(self, sql, *args):
        with self.lock:
            cur = self.db.execute(sql, args)
            return [dict(r) for r in cur.fetchall()], cur.rowcount


STORE = None
USER = "SELECT firstname, lastname, birthdate, email, password FROM users WHERE "


def operation(q):
    """The operation is the key of additionals that is true, e.g. {"additionals":{"1":true}}."""
    ops = [k for k, v in (q.get("additionals") or {}).items() if v is True]
    if len(ops) != 1:
        raise BadRequest("need one operation in additionals")
    return ops[0]


def need(q, *keys):
    """The values of keys that must be there."""
    missing = [k for k in keys if k not in q]
    if missing:
        raise BadRequest("missing " + ", ".join(missing))
    return [q[k] for k in keys]


def values(q, *keys):
    """The values of keys that may be missing (org.json leaves out a key whose value is null)."""
    return [q.get(k) for k in keys]


def reg(q):
    op = operation(q)
    if op == "0":  # log in
        email, password = need(q, "email", "password")
        rows = STORE.run(USER + "email = ? AND password = ?", email, password)[0]
        answer = {"select": {"data": rows or None}}
    elif op == "1":  # register
        need(q, "email", "password")
        row = values(q, "id", "firstname", "lastname", "birthdate", "email", "password", "timezone")
        if STORE.run(USER + "email = ?", row[4])[0]:
            answer = {"insert": "email already registered", "select": {"data": None}}
        else:
            STORE.run("INSERT INTO users VALUES (?, ?, ?, ?, ?, ?, ?)", *row)
            answer = {"insert": "insert succeeded",
                      "select": {"data": STORE.run(USER + "email = ?", row[4])[0]}}
    elif op == "2":  # update the user with this email and password
        need(q, "email", "password")
        row = values(q, "id", "firstname", "lastname", "birthdate", "timezone", "email", "password")
        n = STORE.run("UPDATE users SET id = ?, firstname = ?, lastname = ?, birthdate = ?, timezone = ? "
                      "WHERE email = ? AND password = ?", *row)[1]
        answer = {"update": {"data": "updated succeeded" if n else "update failed: unknown email or password"}}
    elif op == "3":  # delete the users of this registration id, and its subscriptions
        (reg_id,) = values(q, "id")
        STORE.run("DELETE FROM users WHERE id = ?", reg_id)
        STORE.run("DELETE FROM subs WHERE registration_id = ?", reg_id)
        answer = {"delete": "delete"}
    else:
        raise BadRequest("unknown operation " + op)
    return {"reg::usr::": answer}


def bor(q):
    op = operation(q)
    show, reg_id = values(q, "show_name", "registration_id")
    if op == "1":  # subscribe
        STORE.run("INSERT OR IGNORE INTO subs VALUES (?, ?)", reg_id, show)
        answer = {"insert": "insert succeeded"}
    elif op == "3":  # unsubscribe
        STORE.run("DELETE FROM subs WHERE registration_id = ? AND show_name = ?", reg_id, show)
        answer = {"delete": "delete"}
    else:
        raise BadRequest("unknown operation " + op)
    answer["select"] = {"data": STORE.run("SELECT show_name FROM subs WHERE registration_id = ? "
                                          "ORDER BY show_name", reg_id)[0]}
    return {"reg::bor::": answer}


ROUTES = {"/ws/bassdrive.php": bassdrive, "/radio_2.php": radios, "/Station.json": stations,
          "/ws/reg.php": reg, "/ws/bor.php": bor}


# ---- the proxy ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_error(self, code, message=None, explain=None):
        self.close_connection = True
        self.reply(code, {"error": message or self.responses.get(code, ("error",))[0]})

    def do_CONNECT(self):
        # answer the tunnel ourselves: TLS ends here, and the handler's loop serves what comes through
        self.send_response(200, "Connection established")
        self.end_headers()
        try:
            self.connection = self.server.context.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write("backend: TLS for %s failed: %s\n" % (self.path, e))
            self.close_connection = True
            return
        self.rfile = self.connection.makefile("rb", self.rbufsize)
        self.wfile = socketserver._SocketWriter(self.connection)

    def do_GET(self):
        # tunnelled requests carry a path, plain proxy requests an absolute http:// URL
        url = urlsplit(self.path)
        route = ROUTES.get(url.path)
        if route is None:
            return self.reply(404, {"error": "not found", "path": url.path})
        try:
            q = json.loads(parse_qs(url.query).get("a", ["{}"])[0])
            if not isinstance(q, dict):
                raise BadRequest("a must be a JSON object")
            self.reply(200, route(q))
        except (BadRequest, ValueError) as e:
            self.reply(400, {"error": str(e)})

    def finish(self):
        super().finish()
        self.connection.close()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        sys.stderr.write("backend: %s\n" % (sys.exc_info()[1],))


def make_certificate(state):
    """A fresh key pair and self-signed certificate for every host: the PKCS12 file is the JVM's
    trust store, the PEM (key + certificate) is what Python serves with."""
    password = secrets.token_hex(16)
    p12, pem = os.path.join(state, "backend.p12"), os.path.join(state, "backend.pem")
    for path in (p12, pem):
        if os.path.exists(path):
            os.remove(path)
    san = ",".join(["dns:" + h for h in HOSTS] + ["dns:localhost", "ip:127.0.0.1"])
    for cmd in (["keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", p12, "-storepass", password,
                 "-keypass", password, "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                 "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", "SAN=" + san],
                ["openssl", "pkcs12", "-in", p12, "-nodes", "-passin", "pass:" + password, "-out", pem]):
        done = subprocess.run(cmd, capture_output=True, text=True)
        if done.returncode != 0:
            sys.exit("backend: %s failed: %s" % (cmd[0], (done.stderr or done.stdout).strip()[-500:]))
    return p12, pem, password


def main():
    global STORE
    parser = argparse.ArgumentParser(description="stand-in for the app's web services")
    parser.add_argument("--state", help="directory for the certificate and the store (default: a new temp dir)")
    args = parser.parse_args()
    state = os.path.abspath(args.state) if args.state else tempfile.mkdtemp(prefix="backend-")
    os.makedirs(state, exist_ok=True)
    p12, pem, password = make_certificate(state)
    STORE = Store(os.path.join(state, "store.sqlite"))
    server = Server(("127.0.0.1", 0), Handler)
    server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.context.load_cert_chain(pem)
    print("PORT=%d TRUSTSTORE=%s PASSWORD=%s" % (server.server_address[1], p12, password), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
