#!/bin/bash
# with-stubs.sh CMD...: runs CMD with the stand-ins up, for local runs and tests.
# Starts the MQTT broker (Debian's mosquitto, 127.0.0.1:1883) and stubs/server/StubServer.java (127.0.0.1:80 and
# :443) unless they already listen, after making their test media and TLS keys under target/stubs/ if missing;
# waits until both answer, runs CMD, stops what it started and exits with CMD's status.
# The JVMs that talk to them need: -Djdk.net.hosts.file=stubs/hosts
#   -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=$ROOT/target/stubs
GSON=$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
mkdir -p "$OUT/media"

listening() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }

if [ ! -f "$OUT/media/sample.ts" ] || [ ! -f "$OUT/media/sample.mp4" ]; then
  # two audio tracks (Portuguese, English), for the players' audio pickers
  SRC="-f lavfi -i testsrc=size=640x360:rate=25:duration=5 -f lavfi -i sine=frequency=440:duration=5 -f lavfi -i sine=frequency=880:duration=5"
  ENC="-map 0 -map 1 -map 2 -metadata:s:a:0 language=por -metadata:s:a:1 language=eng -c:v libx264 -pix_fmt yuv420p -g 25 -c:a aac -b:a 96k -shortest"
  ffmpeg -v error -y $SRC $ENC "$OUT/media/sample.ts" &&
  ffmpeg -v error -y $SRC $ENC -movflags +faststart "$OUT/media/sample.mp4" || exit 1
fi
if [ ! -f "$OUT/media/film.mp4" ]; then
  # a film long enough to resume in (2.5 min, small)
  ffmpeg -v error -y -f lavfi -i testsrc=size=320x180:rate=10:duration=150 -f lavfi -i sine=frequency=440:duration=150 \
    -c:v libx264 -pix_fmt yuv420p -g 20 -b:v 48k -c:a aac -b:a 32k -shortest -movflags +faststart "$OUT/media/film.mp4" || exit 1
fi
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/truststore.p12"
  SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$ROOT/stubs/hosts")
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$SAN,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit >/dev/null 2>&1 || exit 1
  keytool -exportcert -rfc -alias stubs -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt" >/dev/null 2>&1 &&
  keytool -importcert -noprompt -alias stubs -file "$OUT/server.crt" -storetype PKCS12 -keystore "$OUT/truststore.p12" \
    -storepass changeit >/dev/null 2>&1 || exit 1
fi
[ -f "$GSON" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.11.0 || exit 1

PIDS=
if ! listening 1883; then
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\npersistence false\n' > "$OUT/mosquitto.conf"
  mosquitto -c "$OUT/mosquitto.conf" > "$OUT/mosquitto.log" 2>&1 &
  PIDS="$PIDS $!"
fi
if ! listening 80; then
  java -cp "$GSON" "$ROOT/stubs/server/StubServer.java" "$ROOT/stubs/server/data" "$OUT" > "$OUT/server.log" 2>&1 &
  PIDS="$PIDS $!"
fi
trap '[ -z "$PIDS" ] || kill $PIDS 2>/dev/null; wait' EXIT
trap 'exit 130' INT TERM

up() { for i in $(seq 1 150); do "$@" && return 0; sleep 0.2; done; return 1; }
up listening 1883 || { echo "with-stubs: mosquitto did not start (see $OUT/mosquitto.log)" >&2; exit 1; }
up curl -s -o /dev/null --resolve api.ipify.org:80:127.0.0.1 http://api.ipify.org/ ||
  { echo "with-stubs: stub server did not start (see $OUT/server.log)" >&2; exit 1; }

"$@"
