#!/bin/bash
# Stands in for the server's SSH port script: prints the port sshd listens on (the Port line of
# /etc/ssh/sshd_config, else 22), which the sign-in adds to 127.0.0.1.
port=$(awk 'tolower($1) == "port" { print $2; exit }' /etc/ssh/sshd_config 2>/dev/null)
echo "${port:-22}"
