#!/bin/sh
# Builds the project's native libraries (and the push transport's stand-in) into $1,
# the folder the tests and the start command put on java.library.path.
set -e
out=${1:-target/native}
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
inc="-I$jdk/include -I$jdk/include/linux"
here=$(dirname "$0")
if [ -f "$here/ApkPatchLibrary.c" ]; then
  gcc -shared -fPIC -O2 $inc -o "$out/libApkPatchLibrary.so" "$here/ApkPatchLibrary.c" -lbz2
fi
if [ -f "$here/../../../stubs/native/lptcpjin.c" ]; then
  gcc -shared -fPIC -O2 $inc -o "$out/liblptcpjin.so" "$here/../../../stubs/native/lptcpjin.c"
fi
