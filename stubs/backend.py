"""Stand-in for the receiving backend at AppConfig.OBVIRIO_BASE_URL, which can't be had here.

Serves the JSON API that WmsApi calls, with CSRF and session cookies, over the data file's users,
organizations and documents, kept in memory. Usage: python3 stubs/backend.py DATA.json [PORT]
(a free port when left out); listens on 127.0.0.1 and prints its port first.
"""
import json
import secrets
import sys
import threading
from decimal import Decimal
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SCANNABLE = {"expected", "receiving", "discrepancy"}
STATUS_DISPLAY = {"expected": "Ожидается", "receiving": "Идёт приёмка", "discrepancy": "Расхождение",
                  "completed": "Принят", "closed_with_discrepancy": "Принят с расхождением"}

with open(sys.argv[1], encoding="utf-8") as f:
    data = json.load(f)
users = {u["username"]: u for u in data["users"]}
organizations = {o["id"]: o for o in data["organizations"]}
sessions, events = {}, {}
lock = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code = status, code


def me(user):
    orgs = [organizations[o] for o in user["organizations"]]
    return {"username": user["username"], "currentOrganizationId": user["currentOrganizationId"], "organizations": orgs}


def item(doc):
    status = doc["status"]
    return {**doc, "statusDisplay": STATUS_DISPLAY.get(status, status), "lineCount": len(doc["lines"])}


def check_scannable(doc):
    if doc["status"] not in SCANNABLE:
        raise ApiError(409, "DOCUMENT_NOT_SCANNABLE", "Документ в статусе «%s» нельзя сканировать" % item(doc)["statusDisplay"])


def scan(doc, code, event_id):
    """Counts one unit on the line with this barcode; a known eventId only replays its result."""
    if event_id in events:
        return {**events[event_id], "replayed": True}
    check_scannable(doc)
    if doc["status"] == "expected":
        doc["status"] = "receiving"
    result = {"outcome": "unknown_barcode", "planQuantity": None, "factQuantity": None, "deltaQuantity": None}
    for line in doc["lines"]:
        if line["barcode"] == code:
            plan, fact = Decimal(line["expectedQuantity"]), Decimal(line["receivedQuantity"]) + 1
            line["receivedQuantity"] = str(fact)
            result = {"outcome": "accepted" if fact <= plan else "surplus",
                      "planQuantity": str(plan), "factQuantity": str(fact), "deltaQuantity": str(fact - plan)}
    events[event_id] = {**result, "replayed": False}
    return events[event_id]


def finalize(doc):
    """Closes the document; each line received above its plan puts the surplus in a quarantine lot."""
    check_scannable(doc)
    lines = [(Decimal(l["receivedQuantity"]), Decimal(l["expectedQuantity"])) for l in doc["lines"]]
    doc["status"] = "completed" if all(fact == plan for fact, plan in lines) else "closed_with_discrepancy"
    return {"id": doc["id"], "status": doc["status"], "quarantineLots": sum(fact > plan for fact, plan in lines)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        self.answer(json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}"))

    def answer(self, body):
        self.new_cookies = []
        cookies = {k: v.value for k, v in SimpleCookie(self.headers.get("Cookie", "")).items()}
        try:
            with lock:
                status, result = 200, self.route(self.path.strip("/").split("/"), body, cookies)
        except ApiError as e:
            status, result = e.status, {"code": e.code, "message": str(e)}
        payload = json.dumps(result, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        for cookie in self.new_cookies:
            self.send_header("Set-Cookie", cookie + "; Path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(payload)

    def route(self, parts, body, cookies):
        post = body is not None
        if parts == ["api", "auth", "csrf"]:
            token = secrets.token_hex(16)
            self.new_cookies.append("csrftoken=" + token)
            return {"csrfToken": token}
        if post and (not cookies.get("csrftoken") or self.headers.get("X-CSRFToken") != cookies["csrftoken"]):
            raise ApiError(403, "CSRF_FAILED", "CSRF-токен не прошёл проверку")
        if post and parts == ["api", "auth", "login"]:
            user = users.get(body.get("username"))
            if user is None or user["password"] != body.get("password"):
                raise ApiError(400, "INVALID_CREDENTIALS", "Неверный логин или пароль")
            session_id = secrets.token_hex(16)
            sessions[session_id] = user
            self.new_cookies.append("sessionid=" + session_id)
            return me(user)
        user = sessions.get(cookies.get("sessionid"))
        if user is None:
            raise ApiError(401, "NOT_AUTHENTICATED", "Требуется вход")
        if post and parts == ["api", "auth", "organization"]:
            if body.get("organizationId") not in user["organizations"]:
                raise ApiError(403, "ORGANIZATION_FORBIDDEN", "Нет доступа к организации")
            user["currentOrganizationId"] = body["organizationId"]
            return me(user)
        org, rest = parts[2:3], parts[4:]
        if parts[:2] != ["api", "orgs"] or parts[3:4] != ["receiving"] or org[0] not in user["organizations"]:
            raise ApiError(404, "NOT_FOUND", "Не найдено")
        mine = [d for d in data["documents"] if [d["organizationId"]] == org and d["assignee"] == user["username"]]
        if rest == [] and not post:
            return {"items": [item(d) for d in mine]}
        for doc in mine:
            if rest == [doc["id"]] and not post:
                return item(doc)
            if rest == [doc["id"], "scan"] and post:
                return scan(doc, body["code"], body["eventId"])
            if rest == [doc["id"], "finalize"] and post:
                return finalize(doc)
        raise ApiError(404, "NOT_FOUND", "Не найдено")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
