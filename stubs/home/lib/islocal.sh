# Serves the stand-ins bin/d2dreg and sbin/checknodestatus.sh, which source it: `is_local <node>`
# succeeds when the node is this machine (localhost, 127.0.0.1, its host name or one of its
# addresses); no name is resolved.
is_local() {
	case $1 in
	localhost|127.0.0.1|$(hostname)) return 0 ;;
	esac
	[[ " $(hostname -I 2>/dev/null) " == *" $1 "* ]]
}
