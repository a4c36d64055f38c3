#!/usr/bin/env bash
# Starts the real redis-server as a one-node cluster on 127.0.0.1 (the cache connects as a cluster
# client), or stops it: scripts/redis-cluster.sh start|stop [port], port 7000 by default.
set -euo pipefail
action=${1:-start}
port=${2:-7000}
dir=${TMPDIR:-/tmp}/nw-redis-$port
cli() { redis-cli -h 127.0.0.1 -p "$port" "$@"; }

if [ "$action" = stop ]; then
  cli shutdown nosave >/dev/null 2>&1 || true
  rm -rf "$dir"
  exit 0
fi

if ! cli ping >/dev/null 2>&1; then
  rm -rf "$dir" && mkdir -p "$dir"
  redis-server --bind 127.0.0.1 --port "$port" --cluster-enabled yes --cluster-config-file "$dir/nodes.conf" \
    --dir "$dir" --save "" --appendonly no --daemonize yes --logfile "$dir/redis.log"
  for _ in $(seq 50); do cli ping >/dev/null 2>&1 && break; sleep 0.1; done
  cli cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 100); do
  cli cluster info | grep -q cluster_state:ok && exit 0
  sleep 0.1
done
echo "redis on 127.0.0.1:$port did not reach cluster_state:ok" >&2
exit 1
