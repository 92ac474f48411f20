#!/usr/bin/env bash
# Starts 傳真LINE on this machine:  ./run.sh client | updater | service
#   client   the member client (working folder run/client, service at FAXLINEBOT_SERVER_URL)
#   updater  the updater, in the client's working folder (update address FAXLINEBOT_UPDATE_URL)
#   service  the stand-in fax-LINE service from stubs/service (console commands on its stdin)
set -e
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
deps=$(cat target/classpath.txt)
fx=$(tr ':' '\n' <<<"$deps" | grep '/org/openjfx/' | paste -sd:)
cp=$top/target/classes:$(tr ':' '\n' <<<"$deps" | grep -v '/org/openjfx/' | paste -sd:)
java_fx=(java --module-path "$fx" --add-modules javafx.controls,javafx.fxml,javafx.media
	--add-exports javafx.graphics/com.sun.javafx.print=ALL-UNNAMED)

# working folder as the installer leaves it: databases from the shipped SQL, pic/
work=$top/run/client
mkdir -p "$work/lib" "$work/pic" "$work/updater/lib"
[ -s "$work/lib/localstorage.db" ] || sqlite3 "$work/lib/localstorage.db" < src/main/sql/localstorage.sql
[ -s "$work/updater/lib/localstorage.db" ] || sqlite3 "$work/updater/lib/localstorage.db" < src/main/sql/updater-localstorage.sql
export PATH=$top/stubs/bin:$PATH
# the Windows launcher beside the client, where the updater runs it: "<working folder>\FaxLinebotMemberClient.exe"
ln -sf "$top/stubs/bin/FaxLinebotMemberClient.exe" "$work\\FaxLinebotMemberClient.exe"

case "${1:-client}" in
client)
	cd "$work"
	exec "${java_fx[@]}" -Dfaxlinebot.server.url="${FAXLINEBOT_SERVER_URL:-ws://localhost:18080/entrance}" \
		-cp "$cp" com.miveren.faxlinebot.member.client.view.controller.Startup ;;
updater)
	cd "$work"
	exec "${java_fx[@]}" -Dfaxlinebot.update.url="${FAXLINEBOT_UPDATE_URL:-http://localhost:18080/update/}" \
		-cp "$cp" com.miveren.faxlinebot.member.updater.Startup ;;
service)
	exec java -cp "$top/target/test-classes:$top/target/classes:$deps" standin.FaxLineServiceStandIn ;;
*)
	echo "usage: $0 client|updater|service" >&2; exit 2 ;;
esac
