#!/bin/bash
# Starts the app here: the stand-ins from stubs/ up, MainActivity under Robolectric, driven by the steps given
# (e.g. ./start.sh ENTER DOWN ENTER text:user1 wait:3000). Screenshots (x86 only) go to target/start/.
cd "$(dirname "$0")"
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec stubs/with-stubs.sh mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dgraphics.mode=$mode "-Dapp.keys=$*"
