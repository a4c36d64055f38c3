#!/usr/bin/env bash
# Builds the project, starts Redis (scripts/redis-cluster.sh) and runs the example host once per
# argument, each argument being "zone tenant lifecycle name...". Data: example/data.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/redis-cluster.sh start 7000
mvn -q -B install -DskipTests
mvn -q -B -pl example dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=example/target/classes:$(cat example/target/classpath.txt)
for run in "$@"; do
  # shellcheck disable=SC2086  # each argument is split into the host's own arguments
  java -cp "$cp" -DDataPath=example/data -DDistCachePath=redis://127.0.0.1:7000 \
    net.sysaza.cache.example.ExampleHost $run
done
