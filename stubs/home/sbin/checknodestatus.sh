#!/bin/bash
# Stands in for the physical standby heartbeat check, run by HeartBeatJob with the node in the
# environment variable nodename: exit 0 when the node is up, 1 when it is not. The only node that
# can be reached is this machine.
node=${nodename%:*}
case $node in
localhost|127.0.0.1|$(hostname)) exit 0 ;;
esac
[[ -n $node && " $(hostname -I 2>/dev/null) " == *" $node "* ]] && exit 0
exit 1
