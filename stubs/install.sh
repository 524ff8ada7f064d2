#!/usr/bin/env bash
# Builds the native stand-in (stubs/native_stub.c, see its top) with gcc and installs it into a
# root directory at the paths that WinPrintInterface, WinUsbComm and LinuxUsbComm load it from.
# On Linux the Windows paths name files in the root itself, such as "jni\win\winprintintf.dll".
#   usage: bash stubs/install.sh <root-directory>
set -euo pipefail
root=${1:?usage: bash stubs/install.sh <root-directory>}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$root/jni/linux"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$root/jni/linux/lxusbcomm.so" "$(dirname "$0")/native_stub.c"
cp "$root/jni/linux/lxusbcomm.so" "$root/jni\\win\\winprintintf.dll"
cp "$root/jni/linux/lxusbcomm.so" "$root/jni\\win\\winusbcomm.dll"
