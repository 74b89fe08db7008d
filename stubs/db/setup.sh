#!/bin/bash
# Stand-in for the host server's database set-up: installs PostgreSQL where it is missing, starts
# it and creates (again safely) the roles and, for the run's database rmmcentral and the tests'
# rmmcentral_test alike, pgcrypto, the tables, the encrypted postgres password and a few demo rows.
# Run as root.
set -euo pipefail
cd "$(dirname "$0")"
CONF=../server_home/conf/database_params.conf
conf() { grep "^$1=" "$CONF" | cut -d= -f2-; }
DC_PASSWORD=$(conf password)
POSTGRES_PASSWORD=postgres_pw
MEDC_PASSWORD=medc_pw

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-contrib
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$VERSION main"; then
    pg_createcluster "$VERSION" main
fi
pg_ctlcluster "$VERSION" main start >/dev/null 2>&1 || true
export PGOPTIONS="-c client_min_messages=warning"
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done

psql_as_postgres() { (cd / && runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"); }
psql_as_postgres -v dcpw="$DC_PASSWORD" -v medcpw="$MEDC_PASSWORD" -v pgpw="$POSTGRES_PASSWORD" <<'SQL'
SELECT 'CREATE ROLE dcuser LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'dcuser') \gexec
SELECT 'CREATE ROLE medc LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'medc') \gexec
ALTER ROLE dcuser PASSWORD :'dcpw';
ALTER ROLE medc PASSWORD :'medcpw';
ALTER ROLE postgres PASSWORD :'pgpw';
SQL
for CONF in ../server_home/conf/database_params.conf ../../src/test/server_home/conf/database_params.conf; do
    DB=$(conf url); DB=${DB##*/}
    NEW_DB=$(cd / && runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'")
    if [ -z "$NEW_DB" ]; then
        psql_as_postgres -c "CREATE DATABASE $DB OWNER dcuser"
    fi
    psql_as_postgres -d "$DB" -c "CREATE EXTENSION IF NOT EXISTS pgcrypto"
    {
        echo "SET ROLE dcuser;"
        cat ../../src/main/resources/rmm_schema.sql framework_schema.sql demo_data.sql
        echo "INSERT INTO DBCredentialsAudit VALUES ('postgres', pgp_sym_encrypt(:'pgpw', :'key'))"
        echo "    ON CONFLICT (USERNAME) DO UPDATE SET PASSWORD = EXCLUDED.PASSWORD;"
    } | psql_as_postgres -d "$DB" -v pgpw="$POSTGRES_PASSWORD" -v key="$(conf cryptkey)"
    if [ -z "$NEW_DB" ]; then
        # The read-only role starts without SELECT, so the first start after upgrade grants it.
        psql_as_postgres -d "$DB" -c "SET ROLE dcuser" -c "REVOKE SELECT ON ALL TABLES IN SCHEMA public FROM medc, public"
    fi
    echo "PostgreSQL is ready: database $DB on localhost:5432"
done
