"""Stand-in for a LimeSurvey server's RemoteControl JSON-RPC API, kept in memory, for the tests and the example.

Usage: python3 stubs/limesurvey.py PORT NAME:PASSWORD...  (port 0 picks a free one; the port is printed first)
"""
import base64
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

users = [{"uid": uid, "users_name": name, "password": password, "email": "", "full_name": ""}
         for uid, (name, password) in enumerate((u.split(":", 1) for u in sys.argv[2:]), 1)]
sessions = {}
surveys = {}


def get_session_key(name, password, plugin):
    if plugin in ("Authdb", "AuthLDAP"):
        for user in users:
            if user["users_name"] == name and user["password"] == password:
                key = secrets.token_hex(16)
                sessions[key] = user["uid"]
                return key
    return {"status": "Invalid user name or password"}


def release_session_key(key):
    del sessions[key]
    return "OK"


def add_survey(key, sid, title, language, fmt):
    if sid in surveys:
        return {"status": "Faulty parameters"}
    surveys[sid] = {"title": title, "language": language, "format": fmt, "owner_id": sessions[key]}
    return sid


def import_survey(key, data, kind, name, dest=None):
    if kind not in ("lss", "csv", "txt", "lsa") or not base64.b64decode(data):
        return {"status": "Error: Invalid import data"}
    return add_survey(key, dest or max(surveys, default=0) + 1, name, None, kind)


def set_survey_properties(key, sid, properties):
    if sid not in surveys:
        return {"status": "Error: Invalid survey ID"}
    surveys[sid].update(properties)
    return {name: True for name in properties}


def list_users(key):
    return [{k: v for k, v in user.items() if k != "password"} for user in users]


def add_user(key, kind, name, email, full_name):
    if any(user["users_name"] == name for user in users):
        return {"status": "Error: user name already exists"}
    users.append({"uid": len(users) + 1, "users_name": name, "password": secrets.token_hex(8), "email": email,
                  "full_name": full_name, "type": kind})
    return len(users)


METHODS = {f.__name__: f for f in (release_session_key, add_survey, import_survey, set_survey_properties,
                                   list_users, add_user)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        method, params = request["method"], request["params"]
        answer = {"id": request["id"], "error": None}
        if method == "get_session_key":
            answer["result"] = get_session_key(*params)
        elif method not in METHODS:
            answer["error"] = "Unknown method"
        elif not params or params[0] not in sessions:
            answer["result"] = {"status": "Invalid session key"}
        else:
            answer["result"] = METHODS[method](*params)
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
