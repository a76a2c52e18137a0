#!/usr/bin/env bash
# Installs, as root, what the build and tests need and a new machine lacks: Debian's aapt and
# android-framework-res (resources and R) and unzip (AARs).
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
fi
