#!/usr/bin/env python3
"""Stand-in for the workshop's Windows server ("ZRQ Windows") that MotoTaller Cliente talks to on the LAN.

Start:  python3 stubs/lan_server.py --port 8765      (--port 0 picks a free port; --session-ttl SECONDS, default 28800)
It prints one line "LAN_SERVER_PORT=<port>" on stdout, then serves on 127.0.0.1 until killed. Everything is kept in
memory (python3 stdlib only) and built from what the phones send; only the users below are seeded.

Users (user / password -> role):
  admin / admin123 -> ADMIN          recepcion / recepcion123 -> RECEPTIONIST
  mecanico / mecanico123 -> MECHANIC empleado / empleado123 -> EMPLOYEE

Protocol (JSON bodies, UTF-8; every reply has "ok"; a failure is {"ok":false,"code":...,"message":...} in Spanish):
  GET  /health                                   -> {"ok":true,"server":...,"time":...}           (no session)
  POST /auth/login  {"user","password"}          -> {"ok":true,"token","userId","role","name"}     401 AUTH
  POST /auth/logout                              -> {"ok":true}
  The rest need "Authorization: Bearer <token>"; a missing or expired session answers 401 UNAUTHORIZED.
  POST /queries/<action> {params}                -> {"ok":true, <key>: [...]} for listCustomers (customers),
       listMotorcycles (motorcycles), listOrders (ordersList), listParts (partsList), listOrderNotes (notesList),
       listOrderLabor / listOrderParts / listPhotos (items), listOrderCosts (costsList), listPayments (paymentsList);
       getOrderLifecycle {"orderId"} -> the order's intake, authorization, delivery and status;
       getRepairTimeline {"orderId"} -> {"events":[{"description","type","at","atMillis","user"}]};
       getPhoto {"photoId"} -> {"imageBase64",...}
  POST /commands/mobile/<action> {fields..., "requestId"} -> {"ok":true,"requestId","saved":true,"id","data":{row}}
       actions: addCustomer addMotorcycle addOrder addOrderNote setOrderStatus addPart usePart addLabor addPayment
       addPhoto authorizeRepair completeDelivery. A record made this way takes the requestId as its id, so later records
       may refer to it; a repeated requestId is saved once and answered with the first result.
  POST /commands/reception/create {"motorcycleId","issue","arrivalCondition","accessories","fuelLevel","mileage",
       "clientRequestId"} -> {"ok":true,"data":{"orderId","folio"}}
  POST /commands/orders/<id>/photos {"category","fileName","imageBase64"} -> {"ok":true,"data":{"photoId"}}
  Errors: 400 VALIDATION (bad input), 403 FORBIDDEN (the role may not; message says "permiso"), 404 NOT_FOUND,
  409 CONFLICT (stale expectedStatus, stock, delivery of an order not LISTA), 401 UNAUTHORIZED / AUTH.
"""
import argparse, base64, binascii, json, secrets, sys, threading, time, uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

USERS = {
    "admin": ("admin123", "ADMIN", "Administrador"),
    "recepcion": ("recepcion123", "RECEPTIONIST", "Recepción"),
    "mecanico": ("mecanico123", "MECHANIC", "Mecánico"),
    "empleado": ("empleado123", "EMPLOYEE", "Empleado"),
}
# The same rules as the app's canPerform (ui/LanForms.kt): ADMIN may do anything.
ROLE_ACTIONS = {
    "RECEPTIONIST": {"addCustomer", "addMotorcycle", "addOrder", "setOrderStatus", "addPhoto", "authorizeRepair",
                     "completeDelivery"},
    "MECHANIC": {"setOrderStatus", "addOrderNote", "usePart", "addLabor", "addPhoto"},
    "EMPLOYEE": {"addCustomer", "addMotorcycle", "addOrder", "addOrderNote", "addPhoto"},
}
STATUSES = ["RECIBIDA", "DIAGNOSTICO", "EN_REPARACION", "LISTA", "CANCELADA"]
FUELS = {"VACIO", "CUARTO", "MEDIO", "TRES_CUARTOS", "LLENO", "NO_IDENTIFICADO"}
METHODS = {"EFECTIVO", "TARJETA", "TRANSFERENCIA"}
ROLE_NAMES = {"ADMIN": "administrador", "RECEPTIONIST": "recepción", "MECHANIC": "mecánico", "EMPLOYEE": "empleado"}


class Fail(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def bad(message):
    return Fail(400, "VALIDATION", message)


def now_iso():
    return datetime.now().isoformat(timespec="seconds")


def money(cents):
    return "${:,.2f}".format(cents / 100)


class Workshop:
    """All the workshop's data, in memory. Every method runs under one lock."""

    def __init__(self, session_ttl):
        self.lock = threading.Lock()
        self.ttl = session_ttl
        self.sessions = {}  # token -> (username, expires)
        self.customers, self.motorcycles, self.orders, self.parts = {}, {}, {}, {}
        self.notes, self.labor, self.used_parts, self.payments, self.photos = [], [], [], [], []
        self.images, self.events, self.done = {}, {}, {}  # photoId -> base64, orderId -> events, requestId -> reply

    # --- sessions -------------------------------------------------------------------------------------------------
    def login(self, body):
        user, password = str(body.get("user") or "").strip(), str(body.get("password") or "")
        if not user or not password:
            raise bad("Escribe el usuario y la contraseña.")
        known = USERS.get(user.lower())
        if not known or known[0] != password:
            raise Fail(401, "AUTH", "Usuario o contraseña incorrectos.")
        token = secrets.token_hex(24)
        self.sessions[token] = (user.lower(), time.time() + self.ttl)
        return {"token": token, "userId": user.lower(), "role": known[1], "name": known[2]}

    def session(self, header):
        token = header[7:].strip() if header.startswith("Bearer ") else ""
        found = self.sessions.get(token)
        if not found:
            raise Fail(401, "UNAUTHORIZED", "Inicia sesión en el servidor del taller para continuar.")
        if found[1] < time.time():
            del self.sessions[token]
            raise Fail(401, "UNAUTHORIZED", "La sesión expiró. Inicia sesión de nuevo.")
        return token, found[0], USERS[found[0]][1]

    # --- helpers ----------------------------------------------------------------------------------------------------
    def allow(self, role, action):
        if role != "ADMIN" and action not in ROLE_ACTIONS.get(role, set()):
            raise Fail(403, "FORBIDDEN", f"Sin permiso: el rol {ROLE_NAMES.get(role, role)} no puede realizar {action}.")

    def order(self, order_id):
        if not order_id:
            raise bad("Falta la orden.")
        found = self.orders.get(str(order_id))
        if not found:
            raise bad("La orden no existe en el servidor.")
        return found

    def event(self, order_id, kind, description, user):
        self.events.setdefault(order_id, []).append(
            {"type": kind, "description": description, "at": now_iso(), "atMillis": int(time.time() * 1000),
             "user": user})

    def costs(self, order_id):
        labor = sum(r["amountCents"] for r in self.labor if r["orderId"] == order_id)
        parts = sum(r["totalCents"] for r in self.used_parts if r["orderId"] == order_id)
        paid = sum(r["amountCents"] for r in self.payments if r["orderId"] == order_id)
        return {"id": order_id, "orderId": order_id, "laborCents": labor, "partsCents": parts,
                "totalCents": labor + parts, "paidCents": paid, "balanceCents": labor + parts - paid}

    def order_row(self, o):
        row = {k: o[k] for k in ("id", "folio", "status", "customerId", "customerName", "motorcycleId", "motorcycle",
                                 "description", "date", "createdAtMillis")}
        row["customer"] = o["customerName"]
        row["balanceCents"] = self.costs(o["id"])["balanceCents"]
        return row

    def new_order(self, rid, body, user, description, conditions, fuel, mileage):
        bike = self.motorcycles.get(str(body.get("motorcycleId") or ""))
        if not bike:
            raise bad("Selecciona una motocicleta registrada.")
        if len(description) < 3:
            raise bad("Describe la falla o solicitud del cliente.")
        if not conditions:
            raise bad("Describe las condiciones de ingreso.")
        if fuel not in FUELS:
            raise bad("Nivel de combustible inválido.")
        if mileage in (None, ""):
            mileage = None
        else:
            try:
                mileage = int(str(mileage).strip())
            except ValueError:
                raise bad("Kilometraje inválido.")
            if mileage < 0:
                raise bad("Kilometraje inválido.")
        customer = self.customers[bike["customerId"]]
        order = {"id": rid, "folio": "OT-%04d" % (len(self.orders) + 1), "status": "RECIBIDA",
                 "customerId": customer["id"], "customerName": customer["name"], "motorcycleId": bike["id"],
                 "motorcycle": f"{bike['brand']} {bike['model']}".strip(), "description": description,
                 "date": now_iso()[:10], "createdAtMillis": int(time.time() * 1000), "mileage": mileage, "fuel": fuel,
                 "conditionNotes": conditions, "accessories": str(body.get("accessories") or "").strip(),
                 "keysReceived": str(body.get("keysReceived") or "").strip(), "authorizedAt": "", "authorizedBy": "",
                 "authorizationChannel": "", "authorizationNotes": "", "deliveredAt": "", "deliveredTo": "",
                 "deliveryNotes": ""}
        self.orders[rid] = order
        self.event(rid, "RECEPCION", f"Recepción {order['folio']}: {description}", user)
        return order

    def add_photo(self, order_id, encoded, category, note, file_name, user, photo_id):
        order = self.order(order_id)
        try:
            raw = base64.b64decode("".join(str(encoded or "").split()), validate=True)
        except (binascii.Error, ValueError):
            raw = b""
        if not raw:
            raise bad("La fotografía está vacía o no es válida.")
        at = now_iso()
        row = {"id": photo_id, "orderId": order["id"], "category": category, "stage": category, "note": note,
               "description": note, "originalFileName": file_name or f"evidencia_{photo_id[:8]}.jpg",
               "capturedAt": at, "capturedAtMillis": int(time.time() * 1000), "sizeBytes": len(raw), "user": user}
        self.photos.append(row)
        self.images[photo_id] = base64.b64encode(raw).decode()
        self.event(order["id"], "FOTO", f"Fotografía de evidencia ({category})", user)
        return row

    # --- queries ----------------------------------------------------------------------------------------------------
    def query(self, action, params):
        lists = {"listCustomers": ("customers", lambda: list(self.customers.values())),
                 "listMotorcycles": ("motorcycles", lambda: list(self.motorcycles.values())),
                 "listOrders": ("ordersList", lambda: [self.order_row(o) for o in self.orders.values()]),
                 "listParts": ("partsList", lambda: list(self.parts.values())),
                 "listOrderNotes": ("notesList", lambda: self.notes),
                 "listOrderLabor": ("items", lambda: self.labor),
                 "listOrderParts": ("items", lambda: self.used_parts),
                 "listPhotos": ("items", lambda: self.photos),
                 "listPayments": ("paymentsList", lambda: self.payments),
                 "listOrderCosts": ("costsList", lambda: [self.costs(i) for i in self.orders])}
        if action in lists:
            key, rows = lists[action]
            return {key: rows()}
        if action == "getOrderLifecycle":
            o = self.order(params.get("orderId"))
            life = {k: v for k, v in o.items() if k != "mileage" or v is not None}
            life.update({k: v for k, v in self.costs(o["id"]).items() if k != "id"}, hasIntake=True)
            return life
        if action == "getRepairTimeline":
            return {"events": list(self.events.get(self.order(params.get("orderId"))["id"], []))}
        if action == "getPhoto":
            photo_id = str(params.get("photoId") or "")
            if photo_id not in self.images:
                raise Fail(404, "NOT_FOUND", "La fotografía no existe en el servidor.")
            return {"id": photo_id, "imageBase64": self.images[photo_id]}
        raise bad(f"Consulta desconocida: {action}")

    # --- commands from the phones ---------------------------------------------------------------------------------
    def command(self, action, body, user, role):
        rid = str(body.get("requestId") or "").strip()
        if not rid:
            raise bad("Falta requestId.")
        if rid in self.done:
            return self.done[rid]
        if not hasattr(self, "do_" + action):
            raise bad(f"Operación desconocida: {action}")
        self.allow(role, action)
        row = getattr(self, "do_" + action)(rid, body, user)
        self.done[rid] = {"requestId": rid, "saved": True, "id": row["id"], "data": row}
        return self.done[rid]

    def text(self, body, key, low, high, message):
        value = str(body.get(key) or "").strip()
        if not low <= len(value) <= high:
            raise bad(message)
        return value

    def cents(self, body, key, positive=False):
        raw = body.get(key + "Cents")
        try:
            value = int(raw)
        except (TypeError, ValueError):
            raise bad("Escribe un importe válido.")
        if value < (1 if positive else 0) or value > 1_000_000_000:
            raise bad("Importe fuera de rango.")
        return value

    def integer(self, body, key, low, message):
        try:
            value = int(str(body.get(key)).strip())
        except (TypeError, ValueError):
            raise bad(message)
        if value < low:
            raise bad(message)
        return value

    def do_addCustomer(self, rid, body, user):
        row = {"id": rid, "name": self.text(body, "name", 2, 150, "Escribe el nombre del cliente (mínimo 2 caracteres)."),
               "phone": str(body.get("phone") or "").strip()}
        self.customers[rid] = row
        return row

    def do_addMotorcycle(self, rid, body, user):
        owner = self.customers.get(str(body.get("customerId") or ""))
        if not owner:
            raise bad("Selecciona un propietario registrado.")
        row = {"id": rid, "customerId": owner["id"], "customer": owner["name"],
               "brand": self.text(body, "brand", 2, 100, "Captura la marca y el modelo de la motocicleta."),
               "model": self.text(body, "model", 1, 100, "Captura la marca y el modelo de la motocicleta."),
               "plate": str(body.get("plate") or "").strip().upper(), "year": str(body.get("year") or "").strip()}
        self.motorcycles[rid] = row
        return row

    def do_addOrder(self, rid, body, user):
        return self.order_row(self.new_order(
            rid, body, user, str(body.get("description") or "").strip(), str(body.get("conditionNotes") or "").strip(),
            str(body.get("fuel") or "NO_IDENTIFICADO"), body.get("mileage")))

    def do_addOrderNote(self, rid, body, user):
        order = self.order(body.get("orderId"))
        note = self.text(body, "note", 1, 2500, "Escribe la nota.")
        kind = str(body.get("kind") or "OBSERVACION").strip()
        row = {"id": rid, "orderId": order["id"], "kind": kind, "note": note,
               "createdAtMillis": int(time.time() * 1000), "createdAt": now_iso(), "user": user}
        self.notes.append(row)
        self.event(order["id"], "NOTA", f"Nota ({kind}): {note}", user)
        return row

    def do_setOrderStatus(self, rid, body, user):
        order = self.order(body.get("orderId"))
        status = str(body.get("status") or "").strip()
        if status not in STATUSES:
            raise bad("Estado inválido.")
        expected = str(body.get("expectedStatus") or "").strip()
        if expected and expected != order["status"]:
            raise Fail(409, "CONFLICT", f"La orden {order['folio']} ya está en {order['status']} en el servidor "
                                        f"(se esperaba {expected}). Revisa antes de cambiarla.")
        if order["status"] == "ENTREGADA":
            raise Fail(409, "CONFLICT", f"La orden {order['folio']} ya fue entregada.")
        self.event(order["id"], "ESTADO", f"Estado: {order['status']} → {status}", user)
        order["status"] = status
        return self.order_row(order)

    def do_addPart(self, rid, body, user):
        row = {"id": rid, "name": self.text(body, "name", 2, 150, "Escribe el nombre de la refacción."),
               "sku": str(body.get("sku") or "").strip(), "stock": self.integer(body, "stock", 0, "Existencias inválidas."),
               "priceCents": self.cents(body, "price")}
        self.parts[rid] = row
        return row

    def do_usePart(self, rid, body, user):
        order = self.order(body.get("orderId"))
        part = self.parts.get(str(body.get("partId") or ""))
        if not part:
            raise bad("Selecciona una refacción registrada.")
        quantity = self.integer(body, "quantity", 1, "Cantidad inválida.")
        if quantity > part["stock"]:
            raise Fail(409, "CONFLICT", f"Existencias insuficientes de {part['name']}: quedan {part['stock']}.")
        part["stock"] -= quantity
        row = {"id": rid, "orderId": order["id"], "partId": part["id"], "name": part["name"], "partName": part["name"],
               "quantity": quantity, "unitPriceCents": part["priceCents"], "priceCents": part["priceCents"],
               "totalCents": quantity * part["priceCents"], "user": user}
        self.used_parts.append(row)
        self.event(order["id"], "REFACCION", f"Refacción: {part['name']} × {quantity}", user)
        return row

    def do_addLabor(self, rid, body, user):
        order = self.order(body.get("orderId"))
        description = self.text(body, "description", 2, 2500, "Describe el trabajo realizado.")
        amount = self.cents(body, "amount")
        row = {"id": rid, "orderId": order["id"], "description": description, "name": description, "quantity": 1,
               "amountCents": amount, "totalCents": amount, "user": user}
        self.labor.append(row)
        self.event(order["id"], "MANO_DE_OBRA", f"Mano de obra: {description} ({money(amount)})", user)
        return row

    def do_addPayment(self, rid, body, user):
        order = self.order(body.get("orderId"))
        amount = self.cents(body, "amount", positive=True)
        method = str(body.get("method") or "").strip()
        if method not in METHODS:
            raise bad("Forma de pago inválida.")
        row = {"id": rid, "orderId": order["id"], "amountCents": amount, "method": method,
               "createdAt": now_iso(), "createdAtMillis": int(time.time() * 1000), "user": user}
        self.payments.append(row)
        self.event(order["id"], "PAGO", f"Pago {method}: {money(amount)}", user)
        return row

    def do_addPhoto(self, rid, body, user):
        return self.add_photo(body.get("orderId"), body.get("photoBase64"), str(body.get("category") or "RECEPCION"),
                              str(body.get("note") or "").strip(), "", user, rid)

    def do_authorizeRepair(self, rid, body, user):
        order = self.order(body.get("orderId"))
        order.update(authorizedBy=self.text(body, "authorizedBy", 1, 150, "Indica quién autorizó."),
                     authorizationChannel=str(body.get("authorizationChannel") or "PRESENCIAL"),
                     authorizationNotes=str(body.get("authorizationNotes") or "").strip(), authorizedAt=now_iso())
        self.event(order["id"], "AUTORIZACION",
                   f"Reparación autorizada por {order['authorizedBy']} ({order['authorizationChannel']})", user)
        return {"id": rid, "orderId": order["id"], "authorizedBy": order["authorizedBy"]}

    def do_completeDelivery(self, rid, body, user):
        order = self.order(body.get("orderId"))
        delivered_to = self.text(body, "deliveredTo", 1, 150, "Indica quién recibe la motocicleta.")
        if order["status"] != "LISTA":
            raise Fail(409, "CONFLICT", f"La orden {order['folio']} no está lista para entrega (estado {order['status']}).")
        order.update(deliveredTo=delivered_to, deliveryNotes=str(body.get("deliveryNotes") or "").strip(),
                     deliveredAt=now_iso(), status="ENTREGADA")
        self.event(order["id"], "ENTREGA", f"Entregada a {delivered_to}", user)
        return self.order_row(order)

    # --- reception, sent online by LanReceptionPage through LanApi ------------------------------------------------
    def reception(self, body, user, role):
        self.allow(role, "addOrder")
        rid = str(body.get("clientRequestId") or "").strip() or str(uuid.uuid4())
        if rid not in self.orders:
            self.new_order(rid, body, user, str(body.get("issue") or "").strip(),
                           str(body.get("arrivalCondition") or "").strip(), str(body.get("fuelLevel") or "NO_IDENTIFICADO"),
                           body.get("mileage"))
        return {"data": {"orderId": rid, "folio": self.orders[rid]["folio"]}}

    def order_photo(self, order_id, body, user, role):
        self.allow(role, "addPhoto")
        row = self.add_photo(order_id, body.get("imageBase64"), str(body.get("category") or "RECEPCION"),
                             str(body.get("note") or "").strip(), str(body.get("fileName") or ""), user, str(uuid.uuid4()))
        return {"data": {"photoId": row["id"]}}


class Handler(BaseHTTPRequestHandler):
    server_version = "ZRQWindowsStandIn/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("lan_server: " + (fmt % args) + "\n")

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/health":
            self.reply(200, {"ok": True, "server": "ZRQ Windows (stand-in)", "time": now_iso()})
        else:
            self.reply(404, {"ok": False, "code": "NOT_FOUND", "message": "Ruta desconocida."})

    def do_POST(self):
        shop = self.server.shop
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            parts = [p for p in self.path.split("?")[0].split("/") if p]
            with shop.lock:
                if parts != ["auth", "login"]:
                    token, user, role = shop.session(self.headers.get("Authorization") or "")
                try:
                    body = json.loads(raw.decode("utf-8") or "{}")
                except (UnicodeDecodeError, json.JSONDecodeError):
                    raise bad("El cuerpo de la solicitud no es JSON válido.")
                if not isinstance(body, dict):
                    raise bad("El cuerpo de la solicitud debe ser un objeto JSON.")
                if parts == ["auth", "login"]:
                    result = shop.login(body)
                elif parts == ["auth", "logout"]:
                    shop.sessions.pop(token, None)
                    result = {}
                elif len(parts) == 2 and parts[0] == "queries":
                    result = shop.query(parts[1], body)
                elif len(parts) == 3 and parts[:2] == ["commands", "mobile"]:
                    result = shop.command(parts[2], body, user, role)
                elif parts == ["commands", "reception", "create"]:
                    result = shop.reception(body, user, role)
                elif len(parts) == 4 and parts[:2] == ["commands", "orders"] and parts[3] == "photos":
                    result = shop.order_photo(parts[2], body, user, role)
                else:
                    raise Fail(404, "NOT_FOUND", "Ruta desconocida.")
            self.reply(200, dict(result, ok=True))
        except Fail as failure:
            self.reply(failure.status, {"ok": False, "code": failure.code, "message": failure.message})
        except Exception as error:  # a fault of the stand-in itself, reported like the real server's 500
            self.reply(500, {"ok": False, "code": "SERVER", "message": f"Error interno del servidor: {error}"})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the workshop's Windows server (MotoTaller LAN).")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--session-ttl", type=int, default=8 * 3600, help="session lifetime in seconds")
    args = parser.parse_args()
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    httpd.shop = Workshop(args.session_ttl)
    print(f"LAN_SERVER_PORT={httpd.server_address[1]}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
