#!/usr/bin/env python3
"""Stand-in for the FarcHub REST service (the maker's server, not to be had here).

Serves only what FarcHubClient calls: POST <base>/vdds/v1/factoring-requests.
Every answer is computed from the request:
  no Idempotency-Key -> 400 IDEMPOTENCY_KEY_MISSING
  wrong X-FarcHub-Kennwort for provider.customerNumber -> 401 UNAUTHORIZED
  invoice recipient lacking a required field -> 400 MISSING_REQUIRED_FIELD
  else 201: amount 0 -> under_review without resultCode; up to the limit resultCode 0
  with coverageCents and validUntil today + 30 days; up to twice the limit 2; above 1.

  python3 stubs/farchub/farchub_stub.py --account 5001=geheim123 [--port 5000] [--limit 5000.00]
"""
import argparse
import datetime
import json
import uuid
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REQUIRED = ["firstName", "lastName", "dateOfBirth", "street", "zip", "city"]


def decide(body, limit):
    recipient = body.get("invoiceRecipient") or {}
    missing = ["invoiceRecipient." + f for f in REQUIRED if not recipient.get(f)]
    if missing:
        return 400, {"code": "MISSING_REQUIRED_FIELD", "message": "Pflichtfelder fehlen",
                     "details": {"missingFields": missing}}
    amount = Decimal(str((body.get("plannedAmount") or {}).get("value") or 0))
    now = datetime.datetime.now(datetime.timezone.utc)
    answer = {"requestId": str(uuid.uuid4()), "clientReference": body.get("clientReference"),
              "lastUpdated": now.isoformat()}
    if amount <= 0:
        answer.update(status="under_review", comment="Kein Betrag, manuelle Pruefung")
    elif amount <= limit:
        answer.update(status="completed", resultCode=0, comment="Ankauf bis zum Betrag moeglich",
                      coverageCents=int(amount * 100),
                      validUntil=(now.date() + datetime.timedelta(days=30)).isoformat())
    elif amount <= 2 * limit:
        answer.update(status="completed", resultCode=2, comment="Betrag ueber dem Limit")
    else:
        answer.update(status="completed", resultCode=1, comment="Betrag weit ueber dem Limit")
    return 201, answer


def make_handler(accounts, limit):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            if self.path.rstrip("/") != "/vdds/v1/factoring-requests":
                return self.reply(404, {"code": "NOT_FOUND", "message": self.path})
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if not self.headers.get("Idempotency-Key"):
                return self.reply(400, {"code": "IDEMPOTENCY_KEY_MISSING", "message": "Idempotency-Key fehlt"})
            customer = (body.get("provider") or {}).get("customerNumber")
            if customer not in accounts or accounts[customer] != self.headers.get("X-FarcHub-Kennwort"):
                return self.reply(401, {"code": "UNAUTHORIZED", "message": "Kennwort ungueltig"})
            self.reply(*decide(body, limit))

        def reply(self, status, payload):
            data = json.dumps(payload).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
    return Handler


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=5000)
    parser.add_argument("--limit", type=Decimal, default=Decimal("5000.00"))
    parser.add_argument("--account", action="append", default=[], help="customerNumber=kennwort")
    args = parser.parse_args()
    accounts = dict(a.split("=", 1) for a in args.account)
    ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(accounts, args.limit)).serve_forever()
