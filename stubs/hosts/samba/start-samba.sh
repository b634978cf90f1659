#!/usr/bin/env bash
# Starts the real Samba as the SMB side of the device stand-in (DeviceStandIn): shares target/share/public
# and target/share/upgrade as admin/admin on 127.0.0.1:445. Needs root and samba. Safe to run twice:
# smbd is (re)started only when it is not running or its config changed.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../../.." && pwd)"
state="$root/target/samba-state"
share="$root/target/share"
conf="$state/smb.conf"
pidfile="$state/smbd.pid"
mkdir -p "$state/ncalrpc" "$share/public" "$share/upgrade"
sed -e "s#@STATE@#$state#g" -e "s#@SHARE@#$share#g" "$here/smb.conf.in" > "$conf.new"

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

if running && cmp -s "$conf.new" "$conf"; then
    rm -f "$conf.new"
    exit 0
fi
if running; then
    kill "$(cat "$pidfile")"
    for _ in $(seq 50); do running || break; sleep 0.1; done
fi
mv "$conf.new" "$conf"
id admin >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin admin
printf 'admin\nadmin\n' | smbpasswd -c "$conf" -s -a admin >/dev/null
if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
    # an smbd of another checkout (a developer's other work tree): this run's share replaces it
    pkill -x smbd || true
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null || break; sleep 0.1; done
fi
smbd -D -s "$conf"
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
    sleep 0.1
done
echo "smbd did not come up on 127.0.0.1:445, see $state/log.smbd" >&2
exit 1
