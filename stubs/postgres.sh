#!/usr/bin/env bash
# Stand-in Jira (stubs/): Jira's database. Starts a throwaway PostgreSQL cluster on 127.0.0.1
# (Debian's package, installed where missing; run as user postgres when called as root) and
# writes its address to <jira home>/database.properties.
# Usage: stubs/postgres.sh [jira-home] [port] [database] [fresh]   ("fresh" drops the database first)
set -euo pipefail
home=${1:-target/jira-home}
port=${2:-15432}
db=${3:-jira}
mkdir -p "$home"
home=$(cd "$home" && pwd)
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bin" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
data=/tmp/jira-stand-in-pg-$port
as_owner() {
  if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "$*"; else sh -c "$*"; fi
}
if ! "$bin/pg_isready" -q -h 127.0.0.1 -p "$port"; then
  if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    [ "$(id -u)" = 0 ] && chown postgres "$data"
    as_owner "'$bin/initdb' -A trust -U postgres -D '$data'" >/dev/null
  fi
  as_owner "'$bin/pg_ctl' -w -s -D '$data' -l '$data/server.log' -o \"-h 127.0.0.1 -p $port -k /tmp\" start"
fi
export PGOPTIONS="-c client_min_messages=warning"
psql=("$bin/psql" -q -h 127.0.0.1 -p "$port" -U postgres -d postgres -v ON_ERROR_STOP=1)
if [ "${4:-}" = fresh ]; then
  "${psql[@]}" -c "DROP DATABASE IF EXISTS \"$db\"" >/dev/null
fi
if [ -z "$("${psql[@]}" -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
  "${psql[@]}" -c "CREATE DATABASE \"$db\"" >/dev/null
fi
cat > "$home/database.properties" <<PROPS
db.uri=jdbc:postgresql://127.0.0.1:$port/$db
db.username=postgres
db.password=
PROPS
echo "PostgreSQL on 127.0.0.1:$port, database $db; address in $home/database.properties"
