#!/bin/bash
# Stands in for the physical standby heartbeat check, run by HeartBeatJob with the node in the
# environment variable nodename: exit 0 when the node is up, 1 when it is not. The only node that
# can be reached is this machine.
. "$(dirname "$(readlink -f "$0")")/../lib/islocal.sh"
node=${nodename%:*}
[[ -n $node ]] && is_local "$node" && exit 0
exit 1
