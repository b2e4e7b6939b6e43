#!/bin/bash
# Stands in for the machine check run by VirtualMachineService as `checkmachinestatus.sh <ip> <port>
# <user> <command>`: exit 0 when the machine at <ip> takes a login on <port> and runs <command>,
# else non-zero. The only machine this server reaches is itself: one of its own addresses answers
# when something listens on the port.
[[ -n $1 && -n $2 ]] || exit 2
case " 127.0.0.1 localhost $(hostname -I 2>/dev/null) " in *" $1 "*) ;; *) exit 1 ;; esac
exec "$(dirname "$0")/checksvrenv.sh" --type=port_available --port="$2"
