#!/usr/bin/env python3
"""Stand-in for the maker's servers: prints the encrypted beacons and beaconAlerts rows of a show (SQL for its data.sql)
from data/shows/<abbr>/beacons.json (beacons: the beacon JSON; alerts: the alert JSON plus "beacon" (its beaconServerId)
or "group" (its beaconGroupName)). Each row's JSON is encrypted as IBeaconManger.decryptBeacon reads it: AES-256-CBC
(PKCS#7 padding, via the openssl command) with a random IV put before the ciphertext, Base64; the key is the first 32
characters of the lowercase hex SHA-1 of serverId + abbreviation ("-" -> "_") + the row's decryptKey.
   python3 stubs/server/encrypt_beacons.py medexpo"""
import base64, hashlib, json, os, secrets, subprocess, sys

def encrypt(server_id, abbr, doc):
	decrypt_key = secrets.token_hex(8)
	key = hashlib.sha1((server_id + abbr.replace('-', '_') + decrypt_key).encode()).hexdigest()[:32].encode()
	iv = secrets.token_bytes(16)
	out = subprocess.run(['openssl', 'enc', '-aes-256-cbc', '-K', key.hex(), '-iv', iv.hex()], input=json.dumps(doc).encode(),
		capture_output=True, check=True).stdout
	return "'%s', '%s'" % (base64.b64encode(iv + out).decode(), decrypt_key)

def q(v):
	return 'NULL' if v is None else "'%s'" % v.replace("'", "''")

abbr = sys.argv[1]
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'shows', abbr, 'beacons.json'), encoding='utf-8') as f:
	data = json.load(f)
print('INSERT INTO beacons (serverId, encryptedAsJson, decryptKey) VALUES\n' + ',\n'.join(
	'(%s, %s)' % (q(b['_id']), encrypt(b['_id'], abbr, b)) for b in data['beacons']) + ';')
print('INSERT INTO beaconAlerts (serverId, beaconServerId, beaconGroupName, encryptedAsJson, decryptKey) VALUES\n' + ',\n'.join(
	'(%s, %s, %s, %s)' % (q(a['_id']), q(a.get('beacon')), q(a.get('group')),
		encrypt(a['_id'], abbr, {k: v for k, v in a.items() if k not in ('beacon', 'group')})) for a in data['alerts']) + ';')
