#!/bin/bash
# Stands in for the server configuration tool, run by RestoreService.configureSshKey as
# `d2dconfig.sh add <migration job uuid> <instant VM job uuid>`: it lets the migration job log in
# to this server with the public key left in data/job/<instant VM job>/<migration job>.pub and
# writes the account to log in as to <migration job>.user beside it. The key goes to an
# authorized_keys file of that job folder, not to a system account's.
home=$(dirname "$(dirname "$(realpath "$0")")")
[[ $1 == add && -n $2 && -n $3 ]] || exit 1
folder=$home/data/job/$3
ssh-keygen -l -f "$folder/$2.pub" > /dev/null 2>&1 || exit 1
cat "$folder/$2.pub" >> "$folder/authorized_keys" && printf '%s' "$(id -un)" > "$folder/$2.user"
