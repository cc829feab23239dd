#!/usr/bin/env bash
# Stand-in hosts of the authentication service, for its tests and tries: installs what is missing, starts on
# loopback what is not running (Redis, ZooKeeper, a Kafka broker, the Apache httpd HTTPS front and the AD FS
# stand-in of stubs/idp), creates the person topics and writes the service's settings into ZooKeeper.
# Generated keys, certificates, the truststore (stubs/.work/truststore.jks, password changeit) and data go to
# stubs/.work. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
STUBS=$PWD
export WORK=$STUBS/.work
mkdir -p "$WORK"

missing=()
command -v redis-server >/dev/null || missing+=(redis-server)
[ -f /usr/share/java/zookeeper.jar ] || missing+=(zookeeper)
[ -x /usr/sbin/apache2 ] || missing+=(apache2)
command -v openssl >/dev/null || missing+=(openssl)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 1 120); do listening "$1" && return 0; sleep 1; done
  echo "nothing listens on port $1, see $WORK/$2.log" >&2
  exit 1
}
start() { # name command...: runs it in the background, its output in $WORK/name.log
  local name=$1
  shift
  setsid nohup "$@" > "$WORK/$name.log" 2>&1 < /dev/null &
}

# Keys and certificates: the front's (CN localhost, also the SP's key), the stand-in's and the JWT pair.
if [ ! -f "$WORK/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$WORK/front.key" -out "$WORK/front.crt" 2> /dev/null
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=AD FS stand-in" -addext subjectAltName=IP:127.0.0.1 \
    -keyout "$WORK/idp.key" -out "$WORK/idp.crt" 2> /dev/null
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$WORK/jwt.pem" 2> /dev/null
  openssl pkcs8 -topk8 -nocrypt -in "$WORK/jwt.pem" -outform DER | base64 -w0 > "$WORK/jwt-private.b64"
  openssl pkey -in "$WORK/jwt.pem" -pubout -outform DER | base64 -w0 > "$WORK/jwt-public.b64"
  for name in front idp; do
    keytool -importcert -noprompt -keystore "$WORK/truststore.jks" -storepass changeit -alias $name \
      -file "$WORK/$name.crt" > /dev/null
  done
fi

listening 6379 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes --logfile "$WORK/redis.log"

if ! listening 2181; then
  mkdir -p "$WORK/zookeeper"
  printf '%s\n' tickTime=2000 "dataDir=$WORK/zookeeper" clientPort=2181 clientPortAddress=127.0.0.1 \
    admin.enableServer=false > "$WORK/zoo.cfg"
  start zookeeper java -cp /etc/zookeeper/conf:/usr/share/java/zookeeper.jar \
    org.apache.zookeeper.server.ZooKeeperServerMain "$WORK/zoo.cfg"
fi
wait_for 2181 zookeeper

[ -s "$WORK/kafka.classpath" ] || (cd kafka && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$WORK/kafka.classpath")
KAFKA_CP=$(cat "$WORK/kafka.classpath")
if ! listening 9092; then
  printf '%s\n' broker.id=0 listeners=PLAINTEXT://127.0.0.1:9092 advertised.listeners=PLAINTEXT://localhost:9092 \
    "log.dirs=$WORK/kafka-logs" zookeeper.connect=127.0.0.1:2181/kafka num.partitions=1 \
    offsets.topic.replication.factor=1 transaction.state.log.replication.factor=1 transaction.state.log.min.isr=1 \
    group.initial.rebalance.delay.ms=0 > "$WORK/kafka.properties"
  start kafka java -Xmx512m -cp "$KAFKA_CP" kafka.Kafka "$WORK/kafka.properties"
fi
wait_for 9092 kafka
for topic in just.persons just.persons.externalId; do
  for try in $(seq 1 30); do
    java -cp "$KAFKA_CP" org.apache.kafka.tools.TopicCommand --bootstrap-server localhost:9092 --create --if-not-exists \
      --topic $topic --partitions 1 --replication-factor 1 2> /dev/null && break
    [ "$try" -lt 30 ] || exit 1
    sleep 2
  done
done

listening 443 || /usr/sbin/apache2 -f "$STUBS/apache/httpd.conf" -k start

if ! listening 7443; then
  [ -d idp/node_modules ] || (cd idp && npm install --no-audit --no-fund --silent)
  IDP_KEY=$WORK/idp.key IDP_CERT=$WORK/idp.crt start idp node idp/server.js
fi
wait_for 7443 idp

printf localhost > "$WORK/domainprefix"
printf https://127.0.0.1:7443/FederationMetadata/2007-06/FederationMetadata.xml > "$WORK/idpServer"
java -cp "$KAFKA_CP" zookeeper/SetZnodes.java 127.0.0.1:2181 \
  /just/config/just/common/system/domainprefix "$WORK/domainprefix" \
  /just/config/just/common/ssl/privateKey "$WORK/front.key" \
  /just/config/just/common/saml/idpServer "$WORK/idpServer" \
  /just/config/just/common/jwt/privateKey "$WORK/jwt-private.b64" \
  /just/config/just/common/jwt/publicKey "$WORK/jwt-public.b64"
