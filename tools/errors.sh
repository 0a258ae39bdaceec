#!/usr/bin/env bash
# Compiles the whole tree (src/main/java and stubs/) and prints the compile errors per file, then the total.
cd "$(dirname "$0")/.."
out="${BUILD_DIR:-$PWD/target}"; mkdir -p "$out"
mvn -B -q -Pwhole -DbuildDir="$out" compile 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -oE '^\[ERROR\] /[^:]+\.java' | sed 's/^\[ERROR\] //; s#^'"$PWD"'/##' \
  | sort | uniq -c | sort -rn > "$out/errors.txt"
cat "$out/errors.txt"
echo "files with errors: $(wc -l < "$out/errors.txt"), errors: $(awk '{s+=$1} END {print s+0}' "$out/errors.txt")"
