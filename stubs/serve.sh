#!/usr/bin/env bash
# Stand-in for the launchers' remote file server: makes its content, then serves it over HTTPS
# on localhost in the foreground (FileServer.java), until stopped.
# Usage: bash stubs/serve.sh [port, default 8443] [work folder, default stubs/work]
# Served from <work>/www: launcherconfig.json (content/launcherconfig.json for this port), gamepack.jar
# (the stand-in game client, GameClient.java) and one zip for each folder of content/.
# The certificate is self-signed for localhost, made anew at each start; a launcher trusts it with
#   -Djavax.net.ssl.trustStore=<work>/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8443}
mkdir -p "${2:-$here/work}"
work=$(cd "${2:-$here/work}" && pwd)

rm -rf "$work/www" "$work/client" "$work/keystore.p12"
mkdir -p "$work/www"
sed "s/@port@/$port/" "$here/content/launcherconfig.json" > "$work/www/launcherconfig.json"
for archive in cache files models sprites saves; do
    jar cMf "$work/www/$archive.zip" -C "$here/content/$archive" .
done
javac -d "$work/client" "$here/GameClient.java"
jar cfe "$work/www/gamepack.jar" GameClient -C "$work/client" .
keytool -genkeypair -keystore "$work/keystore.p12" -storetype PKCS12 -storepass changeit -alias localhost \
    -keyalg RSA -validity 30 -dname CN=localhost -ext SAN=dns:localhost 2>/dev/null

exec java "$here/FileServer.java" "$port" "$work/www" "$work/keystore.p12" changeit
