#!/bin/sh
# Stand-in for the Windows service control manager's C:\Windows\System32\sc.exe, installed by the
# build under that exact name in stubs/target/bin, so that a PATH holding that folder finds it.
# It answers "query", "start" and "stop" for the services that have a file in SC_SERVICES_DIR
# (default: the "services" folder beside it); each file holds the service's state, and "admin" after it
# for a service that needs administrator rights: "start" and "stop" of it are denied (exit 5) unless
# ELEVATED is set, as the schtasks and powershell stand-ins do.
# A service without a file is unknown: exit 1060, as sc.exe does.
dir=${SC_SERVICES_DIR:-$(dirname "$0")/services}
command=$1
name=$2
file=$dir/$name

report() {
    echo "SERVICE_NAME: $name"
    echo "        TYPE               : 10  WIN32_OWN_PROCESS"
    echo "        STATE              : $1"
    echo "        WIN32_EXIT_CODE    : 0  (0x0)"
}

if [ -z "$name" ] || [ ! -f "$file" ]; then
    echo "[SC] OpenService FAILED 1060:"
    echo ""
    echo "The specified service does not exist as an installed service."
    exit 1060
fi
read -r state rights < "$file"
if [ "$command" != query ] && [ "$rights" = admin ] && [ -z "$ELEVATED" ]; then
    echo "[SC] OpenService FAILED 5:"
    echo ""
    echo "Access is denied."
    exit 5
fi

case $command in
query)
    if [ "$state" = RUNNING ]; then report "4  RUNNING"; else report "1  STOPPED"; fi
    ;;
start)
    if [ "$state" = RUNNING ]; then
        echo "[SC] StartService FAILED 1056:"
        echo ""
        echo "An instance of the service is already running."
        exit 1056
    fi
    echo "RUNNING${rights:+ $rights}" > "$file"
    report "2  START_PENDING"
    ;;
stop)
    if [ "$state" != RUNNING ]; then
        echo "[SC] ControlService FAILED 1062:"
        echo ""
        echo "The service has not been started."
        exit 1062
    fi
    echo "STOPPED${rights:+ $rights}" > "$file"
    report "3  STOP_PENDING"
    ;;
*)
    echo "[SC] Unknown command: $command"
    exit 1
    ;;
esac
exit 0
