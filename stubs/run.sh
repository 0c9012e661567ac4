#!/usr/bin/env bash
# Stand-in Jira (stubs/): starts PostgreSQL and the stand-in host with the built plugin
# (target/resource-planning.jar) and prints the base URL of the plugin's REST resources.
# Settings: JIRA_HOME (target/jira-home), JIRA_PORT (2990), PG_PORT (15432), JIRA_SQL (extra SQL files for the first start).
set -euo pipefail
cd "$(dirname "$0")/.."
home=${JIRA_HOME:-target/jira-home}
bash stubs/postgres.sh "$home" "${PG_PORT:-15432}" jira
# the locale data of Java 8, the platform Jira runs the plugin on (Locale.GERMAN weeks start on Monday there)
exec java -Djava.locale.providers=COMPAT,CLDR -Djira.home="$home" -Djira.port="${JIRA_PORT:-2990}" -Djira.sql="${JIRA_SQL:-}" \
  -cp "stubs/target/jira-stand-in-1.0.0-SNAPSHOT.jar:$(cat target/classpath.txt)" \
  jira.standin.JiraStandIn target/resource-planning.jar
