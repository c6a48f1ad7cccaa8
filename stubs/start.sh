#!/usr/bin/env bash
# Starts the stand-ins (see README) and the service in one JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B spring-boot:run -Dstart-class=com.zallavia.stubs.StandIns "$@"
