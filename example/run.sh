#!/usr/bin/env bash
# Usage: example/run.sh FOLDER TASK...   FOLDER holds app/build.gradle.
set -euo pipefail
folder=$(cd "$1" && pwd); shift
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -cp "target/classes:target/test-classes:$(cat target/test-classpath.txt)" \
    com.yzq.dependency_manager.GradleHostKt "$folder" "$@"
