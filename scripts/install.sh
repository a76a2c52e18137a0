#!/usr/bin/env bash
# Installs, as root, what the build and tests need and a new machine lacks: Debian's aapt and
# android-framework-res (resources and R), unzip (AARs), iputils-ping (the app's internet check),
# and the hosts entry that points the host the app pings at this machine.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v ping >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip iputils-ping
fi
grep -qE '^[^#]*[[:space:]]www\.google\.com([[:space:]]|$)' /etc/hosts || echo '127.0.0.1 www.google.com' >> /etc/hosts
