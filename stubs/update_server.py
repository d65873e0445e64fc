#!/usr/bin/env python3
"""Stand-in for MotoTaller Cliente's update host (https://updates.example, the file server under
/nuevo-cliente/android/releases that UpdateRepository reads), which this machine cannot reach.

It serves, on 127.0.0.1 only:
  GET /nuevo-cliente/android/releases/release-info.json   the release manifest UpdateRepository.available() reads
  GET /nuevo-cliente/android/releases/<filename>.apk      the APK UpdateRepository.download() fetches

The APK is a real archive built at start-up in a temporary folder: Debian's aapt2 links a minimal manifest whose
package is the app id (com.ralderel.tallercliente.preview) against framework-res.apk, an uncompressed generated asset
pads it past the 1,000,000-byte minimum UpdateRepository requires, and the JDK's jarsigner signs it (v1 JAR signing)
with the key in --keystore (created there when the file does not exist yet, else in the temporary folder).
Only v1: under Robolectric 4.18.1 (SDK 35) PackageManager.getPackageArchiveInfo(path, 0) parses this archive for real
(package, versionCode), but with GET_SIGNING_CERTIFICATES it returns null for a v1-signed archive (StrictJarFile needs
native code), while a v2-signed one makes it throw IllegalAccessError (DirectByteBuffer); the host or test supplies the
signatures itself (see UPDATE_CERT below).
sizeBytes and sha256 in release-info.json are computed from the bytes served.

  python3 stubs/update_server.py --port 0 [--version-code 24] [--version-name 0.10.14-preview]
      [--keystore FILE] [--package ID] [--unpublished] [--corrupt]

Prints, flushed, one per line on stdout (UPDATE_ROOT last, once everything is ready):
  UPDATE_SERVER_PORT=<port>
  UPDATE_APK=<path of the signed APK served>
  UPDATE_CERT=<path of the signing certificate, DER>   (what the installed app must be signed with to accept the update)
  UPDATE_ROOT=http://127.0.0.1:<port>/nuevo-cliente/android/releases   (the app reads it from the Java system
                                                                        property mototaller.updates.root)
The keystore is PKCS12, alias "update", store and key password "stand-in".
--unpublished serves "published": false; --corrupt serves APK bytes of the right size that do not match sha256.
"""
import argparse
import hashlib
import json
import os
import shutil
import signal
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RELEASES = "/nuevo-cliente/android/releases"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ALIAS = "update"
PASSWORD = "stand-in"
PADDING = 1_100_000  # bytes of uncompressed asset: the APK ends up a little above UpdateRepository's 1,000,000 minimum


def run(*command):
    subprocess.run(command, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def build_apk(work, package, version_code, version_name, keystore, filename):
    """Links, pads and signs the APK in work; returns its path."""
    with open(os.path.join(work, "AndroidManifest.xml"), "w", encoding="utf-8") as manifest:
        manifest.write(
            '<?xml version="1.0" encoding="utf-8"?>\n'
            '<manifest xmlns:android="http://schemas.android.com/apk/res/android"\n'
            f'    package="{package}" android:versionCode="{version_code}" android:versionName="{version_name}">\n'
            # Target 29: Android accepts v1 (JAR) signing alone only below API 30 targets.
            '    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="29" />\n'
            '    <application android:label="MotoTaller Cliente" android:hasCode="false" />\n'
            '</manifest>\n')
    assets = os.path.join(work, "assets")
    os.makedirs(assets, exist_ok=True)
    with open(os.path.join(assets, "padding.bin"), "wb") as padding:
        padding.write(os.urandom(PADDING))
    apk = os.path.join(work, filename)
    run("aapt2", "link", "-o", apk, "--manifest", os.path.join(work, "AndroidManifest.xml"),
        "-I", FRAMEWORK, "-A", assets, "-0", "bin")
    if not os.path.exists(keystore):
        run("keytool", "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-keypass", PASSWORD, "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
            "-dname", "CN=MotoTaller update stand-in")
    run("jarsigner", "-keystore", keystore, "-storepass", PASSWORD, "-keypass", PASSWORD,
        "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk, ALIAS)
    return apk


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the MotoTaller Cliente update host.")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1; 0 takes a free one")
    parser.add_argument("--version-code", type=int, default=24)
    parser.add_argument("--version-name", default="0.10.14-preview")
    parser.add_argument("--package", default="com.ralderel.tallercliente.preview")
    parser.add_argument("--keystore", help="PKCS12 keystore to sign with; created when missing")
    parser.add_argument("--unpublished", action="store_true", help='serve "published": false')
    parser.add_argument("--corrupt", action="store_true", help="serve APK bytes that do not match sha256")
    args = parser.parse_args()

    work = tempfile.mkdtemp(prefix="update-stand-in-")
    keystore = os.path.abspath(args.keystore) if args.keystore else os.path.join(work, "update.p12")
    filename = f"MotoTaller-Cliente-Preview-{args.version_name}.apk"
    try:
        apk = build_apk(work, args.package, args.version_code, args.version_name, keystore, filename)
        cert = os.path.join(work, "update-cert.der")
        run("keytool", "-exportcert", "-keystore", keystore, "-storepass", PASSWORD, "-alias", ALIAS, "-file", cert)
    except subprocess.CalledProcessError as error:
        sys.stderr.write(f"update stand-in: {' '.join(error.cmd[:2])} failed:\n{error.stderr.decode(errors='replace')}")
        shutil.rmtree(work, ignore_errors=True)
        sys.exit(1)
    with open(apk, "rb") as f:
        data = f.read()
    release = {
        "published": not args.unpublished,
        "versionCode": args.version_code,
        "version": args.version_name,
        "filename": filename,
        "sizeBytes": len(data),
        "sha256": hashlib.sha256(data).hexdigest(),
        "notes": f"MotoTaller Cliente {args.version_name}: mejoras y correcciones",
    }
    manifest = json.dumps(release).encode("utf-8")
    served = data
    if args.corrupt:
        middle = len(data) // 2
        served = data[:middle] + bytes([data[middle] ^ 0xFF]) + data[middle + 1:]

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?", 1)[0]
            if path == f"{RELEASES}/release-info.json":
                self.reply(200, "application/json; charset=utf-8", manifest)
            elif path == f"{RELEASES}/{filename}":
                self.reply(200, "application/vnd.android.package-archive", served)
            else:
                self.reply(404, "text/plain; charset=utf-8", b"not found")

        def reply(self, code, content_type, body):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.send_header("Cache-Control", "no-store")
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *log_args):
            sys.stderr.write("update stand-in: " + fmt % log_args + "\n")

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    print(f"UPDATE_SERVER_PORT={port}")
    print(f"UPDATE_APK={apk}")
    print(f"UPDATE_CERT={cert}")
    print(f"UPDATE_ROOT=http://127.0.0.1:{port}{RELEASES}", flush=True)
    # SIGTERM ends like Ctrl-C, so the temporary folder is removed either way.
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(work, ignore_errors=True)


if __name__ == "__main__":
    main()
