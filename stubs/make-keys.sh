#!/usr/bin/env bash
# Makes the keys and certificates for the ERS stand-in's HTTPS mode with the JDK's keytool.
#   bash stubs/make-keys.sh [folder (default stubs/target/keys)] [password (default changeit)]
# server.p12        the stand-in's self-signed key       (--keystore)
# server-trust.p12  the client certificate it requires   (--truststore)
# client.p12        the client's key                     (ERSClient.setSecure keystore)
# client-trust.p12  the server certificate it trusts     (ERSClient.setSecure truststore)
set -euo pipefail
dir=${1:-stubs/target/keys}
pass=${2:-changeit}
mkdir -p "$dir"
cd "$dir"
rm -f server.p12 server-trust.p12 client.p12 client-trust.p12 server.cer client.cer
gen() {
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -dname "CN=$2" -validity 365 \
    -storetype PKCS12 -keystore "$1.p12" -storepass "$pass" -keypass "$pass"
  keytool -exportcert -alias "$1" -keystore "$1.p12" -storepass "$pass" -file "$1.cer"
}
gen server localhost
gen client ers-client
keytool -importcert -noprompt -alias server -file server.cer -storetype PKCS12 -keystore client-trust.p12 -storepass "$pass"
keytool -importcert -noprompt -alias client -file client.cer -storetype PKCS12 -keystore server-trust.p12 -storepass "$pass"
echo "Keys in $(pwd)"
