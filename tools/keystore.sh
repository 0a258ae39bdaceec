#!/usr/bin/env bash
# Makes the key pair of the backend stand-in (stub.backend.BackendServer): <build dir>/backend.p12, a
# PKCS12 file that is both the server's key store and the clients' trust store (password "changeit").
# Its certificate names every host in stubs/hosts in its SAN. Made only when missing or older than
# stubs/hosts; never committed.
# Usage: keystore.sh BUILD_DIR
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
out="$1/backend.p12"
hosts="$root/stubs/hosts"
if [ -f "$out" ] && [ "$out" -nt "$hosts" ]; then exit 0; fi
mkdir -p "$1"
san="$(grep -v '^[[:space:]]*#' "$hosts" | awk 'NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}')ip:127.0.0.1"
rm -f "$out.tmp"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$out.tmp" -storepass changeit -keypass changeit \
  -dname "CN=api.example, O=Backend stand-in" -ext "SAN=$san" >/dev/null 2>&1
mv -f "$out.tmp" "$out"
