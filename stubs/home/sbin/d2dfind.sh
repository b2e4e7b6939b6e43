#!/bin/bash
# Stands in for the recovery point search of BrowseService: `d2dfind.sh <folder> <name pattern>
# <result file>` starts a search in its own process group, prints searchPid=<its id> (BrowseService
# stops it with kill -- -<id>) and leaves it writing one matching path a line to the result file.
setsid find "$1" -mindepth 1 -name "$2" > "$3" 2>/dev/null < /dev/null &
echo "searchPid=$!"
