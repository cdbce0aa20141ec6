#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into $1/aar-files: its res, manifest and
# R.txt stay in $1/aars/<name> for aapt (app/pom.xml), its classes.jar and libs/*.jar go into $1/classes.
set -e
cd "$1"
rm -rf aars
mkdir -p aars classes
for aar in aar-files/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
done
# aapt1 knows no aapt2-only <id name="…"/> tag
grep -l '<id name=' aars/*/res/values*/*.xml 2>/dev/null | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
