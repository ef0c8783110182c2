#!/usr/bin/env bash
# Stand-in for the Wi-Fi network that the phone and the printer share, for the tests on this machine.
# The app finds printers by UDP broadcast (the Wi-Fi interface's broadcast address, or 255.255.255.255).
# This makes that network a test host of the project's own: a veth pair into a network namespace of
# its own (atelier-test), 10.254.0.1/24 on this side, and a route that sends the limited broadcast
# 255.255.255.255 there. Linux delivers a copy of each broadcast to local sockets, so the stand-in
# printer (bound to 0.0.0.0) answers, and no broadcast leaves the machine. Needs root; idempotent.
set -eu
ip netns list | grep -qw atelier-test || ip netns add atelier-test
if ! ip link show atelier0 >/dev/null 2>&1; then
  ip link add atelier0 type veth peer name atelier1
  ip link set atelier1 netns atelier-test
  ip netns exec atelier-test ip link set atelier1 up
fi
ip addr show dev atelier0 | grep -q '10.254.0.1/24' || ip addr add 10.254.0.1/24 brd 10.254.0.255 dev atelier0
ip link set atelier0 up
ip route replace 255.255.255.255/32 dev atelier0
