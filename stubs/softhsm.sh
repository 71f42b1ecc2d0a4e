#!/bin/sh
# Stand-in for the PKCS#11 signature card (eSzemelyi card reader etc.): makes a SoftHSM2 token in <dir>
# (label veltavo, user PIN 1234, SO PIN 5678) holding the signer key and certificate of <pki>/signer.p12
# (store password test), and prints the path of <dir>/softhsm2.p11, a link to the PKCS#11 library under the
# .p11 name the command line asks for. Use it with SOFTHSM2_CONF=<dir>/softhsm2.conf in the environment.
# Needs the Debian packages softhsm2, opensc and openssl.
# Usage: stubs/softhsm.sh <dir> [pki dir, default stubs/pki]
set -e
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
PKI=${2:-stubs/pki}
LIB=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
[ -n "$LIB" ] || { echo "libsofthsm2.so not found: apt-get install -y softhsm2 opensc" >&2; exit 1; }
mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
if ! softhsm2-util --show-slots | grep -q 'Label:.*veltavo'; then
  softhsm2-util --init-token --free --label veltavo --pin 1234 --so-pin 5678 >/dev/null
  openssl pkcs12 -in "$PKI/signer.p12" -passin pass:test -nocerts -nodes | openssl pkcs8 -topk8 -nocrypt -out "$DIR/signer.key"
  openssl pkcs12 -in "$PKI/signer.p12" -passin pass:test -clcerts -nokeys | openssl x509 -outform DER -out "$DIR/signer.der"
  softhsm2-util --import "$DIR/signer.key" --token veltavo --label signer --id 01 --pin 1234 >/dev/null
  pkcs11-tool --module "$LIB" --token-label veltavo --login --pin 1234 --write-object "$DIR/signer.der" --type cert --id 01 --label signer >/dev/null
  rm -f "$DIR/signer.key" "$DIR/signer.der"
fi
ln -sf "$LIB" "$DIR/softhsm2.p11"
echo "$DIR/softhsm2.p11"
