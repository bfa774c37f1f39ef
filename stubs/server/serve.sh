#!/bin/bash
# Stand-in for the maker's servers: starts (or, with "stop", stops) the stand-in server of a build dir.
#   bash stubs/server/serve.sh [<build-dir>=target] [stop]
# Each build dir has its own loopback address 127.x.y.z (from a checksum of its path), so the servers of two
# checkouts can run at once on the default ports.
# Writes <build-dir>/hosts (every host the app names -> that address, for -Djdk.net.hosts.file), makes once a
# self-signed certificate for those hosts and <build-dir>/server/truststore.jks (storepass followme, for
# -Djavax.net.ssl.trustStore), copies data/ to <build-dir>/server/state once (the server writes there), and
# starts server.py on that address's ports 80 and :443 (pid in <build-dir>/server/pid, log in <build-dir>/server/log).
# Returns once both ports answer; does nothing if this build dir's server already runs.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-target}/server"
build=$(cd "${1:-target}" && pwd)
srv=$build/server
hosts="m.eventhub.example m.app-vendor.example api.vendor.example files.example api.eventdata.example survey.example api.twitter.com twitter.com
	a.tile.openstreetmap.org b.tile.openstreetmap.org c.tile.openstreetmap.org"

sum=$(printf %s "$build" | cksum | cut -d' ' -f1)
ip=127.$((sum / 65536 % 254 + 1)).$((sum / 256 % 254 + 1)).$((sum % 254 + 1))

running() { [ -f "$srv/pid" ] && kill -0 "$(cat "$srv/pid")" 2>/dev/null; }

if [ "$2" = stop ]; then
	if running; then
		pid=$(cat "$srv/pid")
		kill "$pid"
		for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	fi
	rm -f "$srv/pid"
	exit 0
fi

for h in localhost $hosts; do echo "$ip $h"; done > "$build/hosts"
if [ ! -f "$srv/truststore.jks" ]; then
	san=$(printf 'DNS:%s,' localhost $hosts)
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stand-in -addext "subjectAltName=${san%,}" \
		-keyout "$srv/key.pem" -out "$srv/cert.pem" 2>/dev/null
	rm -f "$srv/truststore.jks"
	keytool -importcert -noprompt -alias stand-in -file "$srv/cert.pem" -keystore "$srv/truststore.jks" \
		-storetype JKS -storepass followme >/dev/null 2>&1
fi
[ -d "$srv/state" ] || cp -r "$here/data" "$srv/state"
running && exit 0
answers() { (exec 3<>/dev/tcp/$ip/$1) 2>/dev/null; }
if answers 80 || answers 443; then echo "ports 80/443 are taken by another server" >&2; exit 1; fi

nohup python3 "$here/server.py" "$srv" "$ip" </dev/null >>"$srv/log" 2>&1 &
echo $! > "$srv/pid"
for _ in $(seq 100); do
	if ! running; then echo "stand-in server failed to start, see $srv/log:" >&2; tail -5 "$srv/log" >&2; rm -f "$srv/pid"; exit 1; fi
	if answers 80 && answers 443 && running; then exit 0; fi
	sleep 0.1
done
echo "stand-in server did not answer on ports 80 and 443" >&2
exit 1
