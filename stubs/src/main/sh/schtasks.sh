#!/bin/sh
# Stand-in for the Windows task scheduler's schtasks.exe, installed by the build as "schtasks" in
# stubs/target/bin. It answers "/run /TN <name>": the task's file in SCHTASKS_DIR (default: the
# "tasks" folder beside it), named after the task, holds one command line, a program and its
# arguments, which runs with administrator rights (ELEVATED set) before schtasks exits 0.
# An unknown task gives schtasks' error and exit 1. The build installs no task.
dir=${SCHTASKS_DIR:-$(dirname "$0")/tasks}
# The name arrives inside literal quote characters.
name=$(echo "$3" | sed 's/^"//; s/"$//')
if [ "$1" != /run ] || [ "$2" != /TN ] || [ ! -f "$dir/$name" ]; then
    echo "ERROR: The system cannot find the file specified." >&2
    exit 1
fi
read -r program arguments < "$dir/$name"
ELEVATED=1 "$program" $arguments > /dev/null
echo "SUCCESS: Attempted to run the scheduled task \"$name\"."
