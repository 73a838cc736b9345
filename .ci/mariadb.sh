#!/usr/bin/env bash
# Installs MariaDB (Debian's mariadb-server) when missing, starts it on this machine and creates
# the database and user that the tests and the example use (see README.md).
set -eu
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  (service mariadb start || /etc/init.d/mariadb start) >/dev/null
fi
for _ in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS mule_tcc DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mule'@'localhost' IDENTIFIED BY 'mule';
CREATE USER IF NOT EXISTS 'mule'@'127.0.0.1' IDENTIFIED BY 'mule';
GRANT ALL ON mule_tcc.* TO 'mule'@'localhost';
GRANT ALL ON mule_tcc.* TO 'mule'@'127.0.0.1';
SQL
