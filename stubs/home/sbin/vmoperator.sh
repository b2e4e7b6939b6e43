#!/bin/bash
# Stands in for the virtual machine host tool (list_sr, list, list_t1, verify; the host password on
# stdin). The hypervisor hosts it talks to are not reachable from this machine: every operation
# reads the password (given within 10 s) and answers EC=ERROR_INVALID_HOST, the form the callers
# parse, and exits 1.
IFS= read -r -t 10 password
echo "EC=ERROR_INVALID_HOST"
exit 1
