#!/bin/bash
# Stands in for the tool that builds the Live CD image an instant VM first boots from, run by
# LiveCDService.prepareBootISO with IVM_JOB_UUID, IVM_BOOT_ARGS (the kernel command line: network,
# BOOTIF=<mac>, svrurl=<ReceiveIP url>), IVM_NEED_UEFI and IVM_NEED_BMRPKG in the environment. The
# server's boot image (bootimage/) is what the image is made from; with no ISO tool and kernel here,
# the image written to tmp/image-livecd-<uuid>.iso holds the boot settings it would carry.
home=$(dirname "$(dirname "$(realpath "$0")")")
[[ -n $IVM_JOB_UUID && -d $home/bootimage ]] || exit 1
mkdir -p "$home/tmp" || exit 1
printf 'bootargs=%s\nuefi=%s\nbmrpackage=%s\n' "$IVM_BOOT_ARGS" "$IVM_NEED_UEFI" "$IVM_NEED_BMRPKG" \
	> "$home/tmp/image-livecd-$IVM_JOB_UUID.iso"
