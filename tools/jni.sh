#!/usr/bin/env bash
# Compiles the JNI libraries with gcc, for this machine (Arm or x86): each folder
# src/main/jni/<name>/ (the app's own native code) and stubs/native/<name>/ (stand-ins for native
# libraries that can't be had) becomes <build dir>/native/lib<name>.so. The tests and README's start
# find them through java.library.path (surefire's argLine).
set -euo pipefail
out=$1/native
root=$(cd "$(dirname "$0")/.." && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for dir in "$root"/src/main/jni/*/ "$root"/stubs/native/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$dir"*.c -lpthread
done
