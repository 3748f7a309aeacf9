#!/bin/sh
# Installs and starts PostgreSQL 15 with PostGIS and MariaDB, and creates on each the database,
# user and password that src/main/resources/tellevia.properties names. Run as root.
set -e
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/resources/tellevia.properties; }
DB=$(prop tellevia.db.name); DBUSER=$(prop tellevia.db.uid); DBPASS=$(prop tellevia.db.pass)

export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s postgresql-15-postgis-3 mariadb-server >/dev/null 2>&1; then
    apt-get update
    apt-get install -y postgresql-15 postgresql-15-postgis-3 mariadb-server
fi

pg_ctlcluster 15 main start 2>/dev/null || service postgresql start
service mariadb start 2>/dev/null || service mysql start
for i in 1 2 3 4 5 6 7 8 9 10; do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done

# SQL comes on stdin, so the database name's "$" reaches psql as it is.
psql_do() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $1"; }
echo "SELECT 1 FROM pg_roles WHERE rolname='$DBUSER'" | psql_do | grep -q 1 ||
    echo "CREATE ROLE \"$DBUSER\" LOGIN PASSWORD '$DBPASS'" | psql_do
echo "SELECT 1 FROM pg_database WHERE datname='$DB'" | psql_do | grep -q 1 ||
    echo "CREATE DATABASE \"$DB\" OWNER \"$DBUSER\"" | psql_do
echo "CREATE EXTENSION IF NOT EXISTS postgis" | psql_do "-d '$DB'"

mysql -e "CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1' IDENTIFIED BY '$DBPASS';
GRANT ALL ON \`$DB\`.* TO '$DBUSER'@'localhost';
GRANT ALL ON \`$DB\`.* TO '$DBUSER'@'127.0.0.1';"
echo "databases ready: $DB for $DBUSER"
