#!/bin/bash
# usage: ./start-node.sh [N]   (N = 0, 1, ...; default 0)
# Starts node N of Apache Karaf 4.3.10 with Cellar 4.2.1 (both from Maven Central) under
# target/karaf-N, with this bundle deployed. Build the bundle first with `mvn -B verify`.
# An instance that already exists is only started again: its data/ and cluster-state files stay.
set -euo pipefail
cd "$(dirname "$0")"
N=${1:-0}
DIR=target/karaf-$N
KV=4.3.10
CV=4.2.1
PORT=$((8101 + N))
JAR=target/ru.alrevia.esb.platform.core.cluster.persistence-1.0.0-SNAPSHOT.jar
R=$HOME/.m2/repository
CELLAR=$R/org/apache/karaf/cellar
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
export EXTRA_JAVA_OPTS="--add-modules java.se --add-exports java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.management/sun.management=ALL-UNNAMED --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED"

client() { echo "$*" | "$DIR/bin/client" -a "$PORT" -u karaf -p karaf -b 2>&1; }

fresh=false
if [ ! -d "$DIR" ]; then
    [ -f "$JAR" ] || { echo "no $JAR: run mvn -B verify first" >&2; exit 1; }
    fresh=true
    for a in org.apache.karaf:apache-karaf:$KV:tar.gz org.apache.karaf.cellar:apache-karaf-cellar:$CV:xml:hazelcast \
             org.apache.karaf.cellar:apache-karaf-cellar:$CV:cfg:groups org.apache.karaf.cellar:org.apache.karaf.cellar.config:$CV; do
        mvn -q -B dependency:get -Dartifact=$a -Dtransitive=false
    done
    mkdir -p "$DIR"
    tar xzf "$R/org/apache/karaf/apache-karaf/$KV/apache-karaf-$KV.tar.gz" -C "$DIR" --strip-components=1
    # Host fix 1: the karaf shell user, so that bin/client can log in.
    sed -i 's/^#karaf = karaf,_g_:admingroup/karaf = karaf,_g_:admingroup/; s/^#_g_\\:admingroup/_g_\\:admingroup/' "$DIR/etc/users.properties"
    # Ports shifted by N, on 127.0.0.1 only.
    sed -i "s/^sshPort *=.*/sshPort = $PORT/; s/^sshHost *=.*/sshHost = 127.0.0.1/" "$DIR/etc/org.apache.karaf.shell.cfg"
    sed -i "s/^rmiRegistryPort *=.*/rmiRegistryPort = $((1099 + N))/; s/^rmiServerPort *=.*/rmiServerPort = $((44444 + N))/" "$DIR/etc/org.apache.karaf.management.cfg"
    # Host fix 2: Hazelcast on 127.0.0.1 only (Cellar keeps a hazelcast.xml that is already there).
    sed -e 's#<multicast enabled="true">#<multicast enabled="false">#' \
        -e 's#<tcp-ip enabled="false">#<tcp-ip enabled="true">#' \
        -e 's#<interface>127.0.0.1</interface>#<member>127.0.0.1</member>#' \
        -e 's#<interfaces enabled="false">#<interfaces enabled="true">#' \
        -e 's#<interface>10.10.1.\*</interface>#<interface>127.0.0.1</interface>#' \
        -e 's#<properties>#<properties>\n        <property name="hazelcast.socket.bind.any">false</property>\n        <property name="hazelcast.phone.home.enabled">false</property>#' \
        "$CELLAR/apache-karaf-cellar/$CV/apache-karaf-cellar-$CV-hazelcast.xml" > "$DIR/etc/hazelcast.xml"
    # Host fix 3: the transaction manager's PID holds this node's own log path; keep it out of config sync.
    sed 's/^\( *\)org.apache.karaf.cellar.groups$/\1org.apache.karaf.cellar.groups, \\\n\1org.ops4j.pax.transx.tm.geronimo/' \
        "$CELLAR/apache-karaf-cellar/$CV/apache-karaf-cellar-$CV-groups.cfg" > "$DIR/etc/org.apache.karaf.cellar.groups.cfg"
    # Host fix 4: Cellar's config bundle imports org.osgi.framework [1.8,1.9) and Karaf 4.3 exports 1.9;
    # a bundle replacement re-wraps it with only that range widened to [1.8,2).
    IMP=$(unzip -p "$CELLAR/org.apache.karaf.cellar.config/$CV/org.apache.karaf.cellar.config-$CV.jar" META-INF/MANIFEST.MF \
        | tr -d '\r' | sed -n '/^Import-Package/,/^[A-Z][A-Za-z-]*:/p' | sed '$d' | sed 's/^ //' | tr -d '\n' \
        | sed 's/^Import-Package: *//; s/org.osgi.framework;version="\[1.8,1.9)"/org.osgi.framework;version="[1.8,2)"/; s/"/\&quot;/g')
    cat > "$DIR/etc/org.apache.karaf.features.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<featuresProcessing xmlns="http://karaf.apache.org/xmlns/features-processing/v1.0.0">
    <bundleReplacements>
        <bundle originalUri="mvn:org.apache.karaf.cellar/org.apache.karaf.cellar.config/$CV" mode="maven"
                replacement="wrap:mvn:org.apache.karaf.cellar/org.apache.karaf.cellar.config/$CV\$overwrite=merge&amp;Import-Package=$IMP"/>
    </bundleReplacements>
</featuresProcessing>
XML
fi

"$DIR/bin/start"
for i in $(seq 120); do client version >/dev/null && break; sleep 1; done
client version >/dev/null || { echo "node $N: no shell on port $PORT after 120 s" >&2; exit 1; }
if $fresh; then
    client "feature:repo-add mvn:org.apache.karaf.cellar/apache-karaf-cellar/$CV/xml/features"
    client "feature:install cellar"
    cp "$JAR" "$DIR/deploy/"
fi
for i in $(seq 60); do client "bundle:list -s" | grep -q "Active.*ru.alrevia.esb.platform.core.cluster.persistence" && break; sleep 1; done
echo "node $N is up. Shell: $DIR/bin/client -a $PORT -u karaf -p karaf   Stop: $DIR/bin/stop"
