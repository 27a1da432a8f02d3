#!/usr/bin/env bash
# The start: builds, starts the stubs, launches ProviderActivity in Robolectric and plays a script
# of remote keys (stubs/java/stubs/StartHost.java). Usage: stubs/start.sh [script] [maven options]
# The texts on screen are printed after each step; screenshots go to target/start/NN.png.
set -uo pipefail
cd "$(dirname "$0")/.."
script="$(realpath "${1:-stubs/example.script}")"
shift
mkdir -p target
log=target/start.log
mvn -B --no-transfer-progress test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.script="$script" -Dstart.out="$PWD/target/start" "$@" > "$log" 2>&1
status=$?
sed -n '/^== 0:/,/^\[INFO\] Results/p' "$log" | grep -v '^\[INFO\] Results'
if [ $status != 0 ]; then grep -E "ERROR|Exception" "$log" | head -40; echo "The start failed; the whole log is $log"; fi
exit $status
