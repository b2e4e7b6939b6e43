#!/bin/bash
# Stands in for the server environment check, run as `checksvrenv.sh --type=port_available --port=<n>`:
# exit 1 when no TCP socket listens on the port on this machine, 0 when one does (read from
# /proc/net/tcp and tcp6, state 0A = listening).
for arg; do case $arg in --port=*) port=${arg#*=} ;; esac; done
hex=$(printf ':%04X' "${port:-0}")
awk -v p="$hex" '$4 == "0A" && substr($2, length($2) - 4) == p { found = 1 } END { exit found ? 0 : 1 }' \
	/proc/net/tcp /proc/net/tcp6 2>/dev/null && exit 0
exit 1
