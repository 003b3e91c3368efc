#!/usr/bin/env python3
"""Stand-in for the ad service (an ad service is not rebuilt here).

Answers every host the library names on 127.0.0.1, port 80 (http) and 443 (https), from ads.json
beside this file, serves the placeholder art in art/ and the media in media/, and prints each
request it gets with its scheme and parameters.

  python3 stubs/adservice.py               run in the foreground
  python3 stubs/adservice.py --background  start it (once) in the background, logging to
                                           stubs/.run/requests.log, and wait until it answers

Beside the server it writes, in stubs/.run/, what the client JVM is handed as settings: `hosts`
(every host -> 127.0.0.1, for -Djdk.net.hosts.file) and `trust.p12` (the certificate of the
https side, for -Djavax.net.ssl.trustStore, password changeit).
"""
import json, os, random, socket, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, ".run")
HOSTS = ["api.adservice.example", "cdn.adservice.example", "api.adserver.example",
         "api.adhub.example", "api.videoads.example", "adserver.example", "adhub.example"]


def settings():
    """Writes the hosts file and, once, the https certificate and the client's trust store."""
    os.makedirs(RUN, exist_ok=True)
    with open(os.path.join(RUN, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost " + " ".join(HOSTS) + "\n")
    key, cert, trust = (os.path.join(RUN, n) for n in ("key.pem", "cert.pem", "trust.p12"))
    if not os.path.exists(trust):
        san = ",".join("DNS:" + h for h in HOSTS)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=adservice-stand-in",
                        "-addext", "subjectAltName=" + san], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "adservice", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return key, cert


def data():
    with open(os.path.join(HERE, "ads.json"), encoding="utf-8") as f:
        return json.load(f)


banner_turn = [0]


def answer(host, path, params):
    """The body for one request, or None for 404."""
    one = lambda name: params.get(name, [""])[0]
    d = data()
    if host == "cdn.adservice.example":
        folder, name = ("media", path[len("/media/"):]) if path.startswith("/media/") else ("art", path[1:])
        file = os.path.join(HERE, folder, os.path.basename(name))
        return open(file, "rb").read() if os.path.isfile(file) else None
    if path.endswith("_receive.php") and one("token") in d["nofill"]:
        return {}
    if path.endswith("/banner_receive.php"):
        ads = d["banner"]["ads"]
        ad = dict(ads[banner_turn[0] % len(ads)], refresh=d["banner"]["refresh"])
        banner_turn[0] += 1
        ad.pop("link")
        return ad
    if path.endswith("/wall_receive.php"):
        form = {"1": "wall", "2": "full"}.get(one("type")) or random.choice(["wall", "full"])
        wall = dict(d[form])
        items = wall["items"] if one("type") in ("1", "2") else [random.choice(wall["items"])]
        wall["items"] = [{k: v for k, v in item.items() if k != "link"} for item in items]
        return wall
    if path.endswith("/click.php"):
        ads = d["banner"]["ads"] if host == "api.adserver.example" else d["wall"]["items"] + d["full"]["items"]
        return [next((ad["link"] for ad in ads if ad["id"] == one("ad")), "0")]
    if path.endswith("/video_receive.php"):
        return d["video"].get(one("token"), d["video"]["default"])
    if path.endswith("/audio_receive.php"):
        return d["audio"]
    if path.endswith("/apps.php"):
        return d["apps"]
    if path.endswith("/install_report.php") or path.endswith("/video_callback.php"):
        return {"ok": 1}
    return None


class Handler(BaseHTTPRequestHandler):
    def handle_one(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        host = (self.headers.get("Host") or "").split(":")[0]
        scheme = "https" if isinstance(self.connection, ssl.SSLSocket) else "http"
        print("%s %s %s %s %s" % (self.command, scheme, host, url.path, body or url.query), flush=True)
        result = answer(host, url.path, parse_qs(body or url.query))
        # a streaming CDN answer (?stream): no length is sent, the closed connection ends it
        streamed = host == "cdn.adservice.example" and url.query == "stream"
        if result is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        payload = result if isinstance(result, bytes) else json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(result, bytes) else "application/json; charset=utf-8")
        if not streamed:
            self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = handle_one

    def log_message(self, *args):
        pass


def serve():
    key, cert = settings()
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("ad service stand-in on 127.0.0.1:80 and :443", flush=True)
    plain.serve_forever()


def answering():
    try:
        socket.create_connection(("127.0.0.1", 80), timeout=1).close()
        socket.create_connection(("127.0.0.1", 443), timeout=1).close()
        return True
    except OSError:
        return False


if __name__ == "__main__":
    if "--background" not in sys.argv:
        serve()
    elif not answering():
        settings()
        log = open(os.path.join(RUN, "requests.log"), "a")
        subprocess.Popen([sys.executable, os.path.abspath(__file__)], stdout=log, stderr=log,
                         start_new_session=True)
        for _ in range(50):
            if answering():
                break
            time.sleep(0.2)
        else:
            sys.exit("the ad service stand-in did not start: see stubs/.run/requests.log")
