#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator 2.0.4, with the portal stand-in and
# the Bluetooth GPS stand-in on BlueCove's emulated stack.
#
# Usage: ./run.sh [--headless] [--shot FILE SECONDS]
#   --headless          run org.microemu.app.Headless (no window)
#   --shot FILE SECONDS take a screenshot of the X display after SECONDS, then stop
# Environment: PORTAL_PORT (default 8080), SCREEN_W / SCREEN_H (default 240 x 320).
# With no DISPLAY the emulator runs under xvfb-run (package xvfb).
set -euo pipefail
cd "$(dirname "$0")"

PORTAL_PORT=${PORTAL_PORT:-8080}
SCREEN_W=${SCREEN_W:-240}
SCREEN_H=${SCREEN_H:-320}
MAIN=org.microemu.app.Main
SHOT=""; SHOT_AFTER=0
while [ $# -gt 0 ]; do
    case "$1" in
        --headless) MAIN=org.microemu.app.Headless ;;
        --shot) SHOT=$2; SHOT_AFTER=$3; shift 2 ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
    shift
done

# Build: the MIDlet's classes and resources into target/classes, the portal stand-in into
# target/test-classes, the run classpath (test scope holds MicroEmulator and bluecove-emu) into
# target/run.classpath.
mvn -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=test
# target/classes leads the emulator's own classpath as well: the stand-ins in stubs/ for what
# MicroEmulator lacks or leaves empty (javax.microedition.location, the sms:// transport) must come
# from the system class loader, which the MIDlet class loader defers to for those packages.
CP=target/classes:$(cat target/run.classpath)

# Portal stand-in (stubs/portal/PortalServer), in place of portal1.navhost.example.
java -cp "target/test-classes:$CP" portal.PortalServer "$PORTAL_PORT" &
PORTAL_PID=$!
# Bluetooth GPS stand-in (stubs/gpsdevice/GpsDevice): its own emulated Bluetooth device, which also
# hosts BlueCove's emulator server (port 8090) that the phone's stack below joins.
java -cp "$CP" gpsdevice.GpsDevice &
GPS_PID=$!
cleanup() { kill "$PORTAL_PID" "$GPS_PID" 2>/dev/null || true; }
trap cleanup EXIT

# portal.host/port/altPort point the client (RequestLoader) at the stand-in.
EMU=(java
    -Dportal.host=localhost -Dportal.port="$PORTAL_PORT" -Dportal.altPort="$PORTAL_PORT"
    -Dbluecove.stack=emulator
    -cp "$CP" "$MAIN"
    --resizableDevice "$SCREEN_W" "$SCREEN_H"
    --appclasspath target/classes
    se.pridatra.lp.Lightpilot
    --propertiesjad target/classes/META-INF/MANIFEST.MF)

if [ "$MAIN" = org.microemu.app.Headless ]; then
    "${EMU[@]}"
elif [ -n "$SHOT" ]; then
    # start, wait, capture the whole X screen, stop
    CMD="${EMU[*]@Q} & sleep $SHOT_AFTER; import -window root ${SHOT@Q}; kill %1"
    if [ -z "${DISPLAY:-}" ]; then
        xvfb-run -a -s "-screen 0 800x700x24" bash -c "$CMD"
    else
        bash -c "$CMD"
    fi
elif [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 800x700x24" "${EMU[@]}"
else
    "${EMU[@]}"
fi
