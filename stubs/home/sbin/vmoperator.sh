#!/bin/bash
# Stands in for the virtual machine host tool: list_sr, list, list_t1 and verify against one
# hypervisor host, the host password on stdin. The host is the one <home>/configfiles/
# stub-hypervisor.properties describes (as for the Java hypervisor stand-in): its name (host),
# login (user, password), storage (storage.<id>.name), tier-1 hosts (t1.<uuid>.name) and virtual
# machines (vm.<uuid>.name, on tier-1 host vm.<uuid>.t1). It answers "id=name" lines, or
# "EC=<code>" and exit 1, as NativeFacadeImpl parses them.
conf="$(dirname "$0")/../configfiles/stub-hypervisor.properties"
declare -A cfg arg
while IFS= read -r line; do
	cfg[${line%%=*}]=${line#*=}
done < <(awk 'index($0, "=") { k = substr($0, 1, index($0, "=") - 1); v = substr($0, index($0, "=") + 1)
	gsub(/^[ \t]+|[ \t\r]+$/, "", k); gsub(/^[ \t]+|[ \t\r]+$/, "", v); if (k != "" && k !~ /^#/) print k "=" v }' "$conf" 2>/dev/null)
op=$1
shift
for a in "$@"; do
	a=${a#--}
	v=${a#*=}
	v=${v#\'}
	arg[${a%%=*}]=${v%\'}
done
IFS= read -r -t 10 password

fail() {
	echo "EC=$1"
	exit 1
}

# The data store browse (list_sr) has its own codes for a host it can't reach or log in to.
host=${arg[host]:-${arg[server]}}
if [ ${#cfg[@]} -eq 0 ] || { [ -n "${cfg[host]}" ] && [ "${cfg[host],,}" != "${host,,}" ]; }; then
	[ "$op" = list_sr ] && fail INVALID_HOST || fail ERROR_INVALID_HOST
fi
if [ -n "${cfg[user]}" ] && { [ "${cfg[user],,}" != "${arg[user],,}" ] || [ "${cfg[password]}" != "$password" ]; }; then
	[ "$op" = list_sr ] && fail INVALID_USER || fail ERROR_INVALID_CREDENTIAL
fi

# Prints "<id>=<name>" for each <prefix>.<id>.name key, in id order.
names() {
	for key in "${!cfg[@]}"; do
		[[ $key == "$1".*.name ]] && id=${key#"$1".} && echo "${id%.name}=${cfg[$key]}"
	done | sort
}

case $op in
list_sr)
	names storage ;;
list_t1)
	names t1 ;;
list)
	while IFS= read -r vm; do
		uuid=${vm%%=*}
		name=${vm#*=}
		[ -n "${arg[uuid]}" ] && [ "$uuid" != "${arg[uuid]}" ] && continue
		[ -n "${arg[t1_uuid]}" ] && [ "${cfg[vm.$uuid.t1]}" != "${arg[t1_uuid]}" ] && continue
		[[ -n ${arg[namefilter]} && ${name,,} != *${arg[namefilter],,}* ]] && continue
		echo "$vm"
		found=1
	done < <(names vm)
	# An empty line tells the caller the machine asked for by uuid does not exist.
	[ -n "${arg[uuid]}" ] && [ -z "$found" ] && echo ""
	;;
verify)
	[ -n "${cfg[vm.${arg[uuid]}.name]}" ] || fail ERROR_VM_INEXIST_DUP ;;
*)
	fail ERROR_INVALID_PARAMETER ;;
esac
exit 0
