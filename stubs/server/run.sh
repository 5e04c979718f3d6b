#!/bin/sh
# Stand-in for the taxi service's backend (and geocoders), written from the app's callers: compiles it into target/stub-server and starts it.
# Extra JVM options (e.g. -Dstub.port.main=9443 -Dstub.host=0.0.0.0) go in STUB_OPTS.
set -e
cd "$(dirname "$0")/../.."
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
GSON=$(find "$REPO/com/google/code/gson/gson/2.10.1" -name 'gson-2.10.1.jar' | head -n 1)
[ -n "$GSON" ] || { echo "gson-2.10.1.jar not found under $REPO" >&2; exit 1; }
OUT=target/stub-server/classes
mkdir -p "$OUT"
javac -encoding UTF-8 --release 17 -cp "$GSON" -d "$OUT" stubs/server/java/ru/zenrenix/taxophone/stub/*.java \
    stubs/java/ru/zenrenix/taxophone/stub/push/PushService.java
exec java $STUB_OPTS -Dstub.data=stubs/server/data.json -Dstub.dir=target/stub-server -cp "$GSON:$OUT" ru.zenrenix.taxophone.stub.BackendStub
