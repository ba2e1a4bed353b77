#!/bin/sh
# Stand-in for Windows PowerShell, installed by the build as "powershell" in stubs/target/bin.
# It answers "Start-Process <program> -ArgumentList '<arguments>' ... -Wait -verb RunAs": it runs the
# program with those arguments, with administrator rights (ELEVATED set) for the RunAs verb, waits
# for it and exits 0.
if [ "$1" != Start-Process ]; then
    echo "The term '$1' is not recognized as the name of a cmdlet." >&2
    exit 1
fi
program=$2
shift 2
while [ $# -gt 0 ]; do
    case $1 in
    -ArgumentList) arguments=$(echo "$2" | sed "s/^'//; s/'\$//; s/''/'/g"); shift ;;
    -verb) [ "$2" = RunAs ] && export ELEVATED=1; shift ;;
    esac
    shift
done
"$program" $arguments > /dev/null
exit 0
