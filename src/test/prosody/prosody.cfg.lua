-- Debian's prosody as the app's XMPP server for the tests and the start (ProsodyServer.java).
-- @DIR@ stands for a temp folder that ProsodyServer fills in.
data_path = "@DIR@/data"
pidfile = "@DIR@/prosody.pid"
log = { info = "@DIR@/prosody.log" }
daemonize = false
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
network_settings = { nagle = false }

modules_enabled = { "disco", "roster", "saslauth", "presence", "message", "iq", "ping", "external_services" }
modules_disabled = { "s2s", "tls", "offline", "c2s_limits" }

external_services = {
	{ type = "stun", transport = "udp", host = "127.0.0.1", port = 3478 };
}

VirtualHost "localhost"
	authentication = "anonymous"

Component "conference.localhost" "muc"
	muc_room_locking = false
