#!/bin/bash
# Installs (when missing) and starts the local RabbitMQ that stands in for the remote ICDx's AMQP
# side, then declares vhost dx, the exchange of the shipped settings file and a queue "collector"
# bound to it. Running it again is harmless.
set -e
settings="$(dirname "$0")/../src/main/resources/forwarder.json"
if ! command -v rabbitmq-server >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
for i in $(seq 30); do
	rabbitmqctl -q await_startup >/dev/null 2>&1 && break
	sleep 2
done
rabbitmqctl -q await_startup
rabbitmq-plugins -q enable rabbitmq_management
rabbitmqctl -q list_vhosts | grep -qx dx || rabbitmqctl -q add_vhost dx
rabbitmqctl -q set_permissions -p dx guest '.*' '.*' '.*'
exchange=$(python3 -c 'import json, sys; print(json.load(open(sys.argv[1]))["exchange_name"])' "$settings")
for i in $(seq 30); do
	rabbitmqadmin -q -V dx declare exchange name="$exchange" type=fanout && break
	sleep 1
done
rabbitmqadmin -q -V dx declare queue name=collector
rabbitmqadmin -q -V dx declare binding source="$exchange" destination=collector
