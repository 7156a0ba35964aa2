#!/usr/bin/env bash
# Starts and stops the stand-in server (server.py beside this file: it stands in for every server the app calls).
#
#   standin.sh start DIR [PID]   start it in the background, files (certificate, trust store, hosts file, log, the
#                                Tesseract data it serves) in DIR, and wait until it answers; with PID it stops by
#                                itself once process PID is gone;
#                                PID "caller" means the process that ran this script (the build's JVM, when the build
#                                runs it), so no server outlives the build
#   standin.sh stop DIR          stop the server started with DIR
#
# The app's JVM then needs: -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
# Ports: 80 and 443 (binding them needs root), or STANDIN_HTTP_PORT / STANDIN_HTTPS_PORT.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cmd=${1:-}
dir=${2:-}
[ -n "$cmd" ] && [ -n "$dir" ] || { echo "usage: $0 start|stop DIR [PID]" >&2; exit 2; }
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
pidfile="$dir/server.pid"
http_port=${STANDIN_HTTP_PORT:-80}
https_port=${STANDIN_HTTPS_PORT:-443}

stop() {
  if [ -f "$pidfile" ]; then
    pid=$(cat "$pidfile")
    if kill -0 "$pid" 2>/dev/null && grep -q "server.py" "/proc/$pid/cmdline" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$pidfile"
  fi
}

answers() {
  python3 - "$http_port" "$https_port" "$dir/cert.pem" <<'EOF'
import http.client, ssl, sys
http_port, https_port, cert = int(sys.argv[1]), int(sys.argv[2]), sys.argv[3]
try:
    c = http.client.HTTPConnection("127.0.0.1", http_port, timeout=2)
    c.request("GET", "/stand-in/health", headers={"Host": "data.dictapp.example"})
    ok = c.getresponse().read() == b"ok"
    ctx = ssl.create_default_context(cafile=cert)
    c = http.client.HTTPSConnection("127.0.0.1", https_port, timeout=2, context=ctx)
    c.sock = ctx.wrap_socket(__import__("socket").create_connection(("127.0.0.1", https_port), 2),
                             server_hostname="api.social.example")
    c.request("GET", "/stand-in/health", headers={"Host": "api.social.example"})
    ok = ok and c.getresponse().read() == b"ok"
except Exception:
    ok = False
sys.exit(0 if ok else 1)
EOF
}

# The Tesseract data that the app downloads (/tessdata/jpn.traineddata): the legacy engine's and LSTM's, which the
# npm registry serves in the package @tesseract.js-data/jpn (package/4.0.0/jpn.traineddata.gz). Fetched by npm into
# DIR/tessdata when it is not there yet.
tessdata() {
  local file="$dir/tessdata/jpn.traineddata" tmp
  [ -s "$file" ] && return 0
  tmp=$(mktemp -d)
  mkdir -p "$dir/tessdata"
  (cd "$tmp" && npm pack --prefer-offline --silent @tesseract.js-data/jpn@1.0.0 >/dev/null &&
    tar xzf tesseract.js-data-jpn-1.0.0.tgz package/4.0.0/jpn.traineddata.gz &&
    gunzip -c package/4.0.0/jpn.traineddata.gz >"$file.part") && mv "$file.part" "$file" ||
    echo "could not fetch @tesseract.js-data/jpn: the app's recognition data download will find nothing" >&2
  rm -rf "$tmp" "$file.part"
}

case "$cmd" in
  start)
    stop
    tessdata
    parent=${3:-0}
    [ "$parent" = caller ] && parent=$PPID
    setsid nohup python3 "$here/server.py" --dir "$dir" --http-port "$http_port" --https-port "$https_port" \
      --parent-pid "$parent" >"$dir/server.log" 2>&1 </dev/null &
    echo $! >"$pidfile"
    for _ in $(seq 150); do
      if answers; then echo "stand-in server running (pid $(cat "$pidfile")), files in $dir"; exit 0; fi
      if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then break; fi
      sleep 0.2
    done
    echo "stand-in server did not start; its log ($dir/server.log):" >&2
    cat "$dir/server.log" >&2 || true
    stop
    exit 1
    ;;
  stop)
    stop
    ;;
  *)
    echo "usage: $0 start|stop DIR [PID]" >&2; exit 2
    ;;
esac
