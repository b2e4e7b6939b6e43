#!/bin/bash
# Stands in for the tool that links this server to a virtual lab gateway, run by
# VirtualMachineService as `configtun.sh ip_tun|d2d_tun create <lab> <gateway ip> <lab network>
# [<point-to-point ip>]` and `configtun.sh ip_tun|d2d_tun destroy <lab>`. This server's network is
# left alone: each tunnel is kept as data/vm/tunnels/<lab>, holding its type, gateway and networks;
# destroying an unknown tunnel fails.
home=$(dirname "$(dirname "$(realpath "$0")")")
tunnels=$home/data/vm/tunnels
[[ ($1 == ip_tun || $1 == d2d_tun) && -n $3 && $3 != */* ]] || exit 2
case $2 in
create)
	[[ -n $4 && -n $5 ]] || exit 2
	mkdir -p "$tunnels" && echo "$1 ${*:4}" > "$tunnels/$3" ;;
destroy)
	rm "$tunnels/$3" 2> /dev/null ;;
*)
	exit 2 ;;
esac
