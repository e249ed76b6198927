#!/usr/bin/env bash
# Stand-in for the AVR board (a device, not rebuilt here): runs stubs/AVRDeviceStandIn.java behind a
# pseudo-terminal linked at PATH, in the foreground until stopped. It says "avr-device: ready" on
# standard error when it answers.
# Usage: stubs/avr-device.sh PATH [SERIAL]
set -eu
[ $# -ge 1 ] || { echo "usage: $0 PATH [SERIAL]" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
exec socat "pty,raw,echo=0,link=$1" EXEC:"java $here/AVRDeviceStandIn.java ${2:-}"
