#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: links every file of src/main/java into target/src-main,
# less the paths (files or folders) named in excluded-sources.txt (a path and its reason a line; # starts a comment).
set -euo pipefail
T=$1; B=$2; S=$T/src-main
rm -rf "$S"; mkdir -p "$S"
cp -rs "$B/src/main/java/." "$S/"
sed -e 's/#.*//' "$B/excluded-sources.txt" | awk 'NF { print $1 }' | while read -r p; do
  rm -rf "${S:?}/${p#src/main/java/}"
done
