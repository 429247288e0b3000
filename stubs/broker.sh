#!/usr/bin/env bash
# Stand-in for the IoT cloud platform: (re)starts Debian's mosquitto in the background on
# 127.0.0.1, plain MQTT on 1883 and TLS on 8883, with a CA and server certificate made anew in
# stubs/tls/ (the CA for mqtt.ca-cert-path is stubs/tls/ca.crt). The log is stubs/tls/mosquitto.log.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p tls
pkill -f "mosquitto -c .*/stubs/mosquitto.conf" && sleep 0.5 || true

openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=stand-in CA" \
    -keyout tls/ca.key -out tls/ca.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=127.0.0.1" \
    -keyout tls/server.key -out tls/server.csr 2>/dev/null
openssl x509 -req -in tls/server.csr -CA tls/ca.crt -CAkey tls/ca.key -CAcreateserial -days 365 \
    -extfile <(printf 'subjectAltName=IP:127.0.0.1') -out tls/server.crt 2>/dev/null
# mosquitto drops from root to the user mosquitto, which must read the key.
chmod 644 tls/server.key

nohup mosquitto -c "$PWD/mosquitto.conf" > tls/mosquitto.log 2>&1 &
for _ in $(seq 50); do
    mosquitto_pub -h 127.0.0.1 -u platform -t '$oc/ping' -n 2>/dev/null && exit 0
    sleep 0.2
done
cat tls/mosquitto.log
exit 1
