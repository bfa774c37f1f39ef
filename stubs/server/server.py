#!/usr/bin/env python3
"""Stand-in for the maker's servers, which can't be had: one small server (Python 3 standard library
only) that serves the data folder and does the work the app's callers expect.

Data (all made up for this stand-in): data/groups/<slug>.json, data/strings.json, data/shows/<abbr>/{show.json,
data.sql (rows for schema.sql), server.json (what only the server knows: registrations, friendships, messages,
unlock codes, passwords, ARS polls, surveys, full abstract bodies), captions/<lang>.json, files/}, data/survey.json, twitter.json.
serve.sh runs it as `server.py <build-dir>/server <address>`. It reads and writes <build-dir>/server/state (a copy
of data/; delete it to start afresh), listens on that loopback address (default 127.0.0.1) on port 80 (http) and 443 (https;
cert.pem/key.pem beside state) and tells the hosts apart by the Host header; every endpoint answers on both schemes. POSTs are appended to
state/<scope>/posted/<kind>.jsonl and everything is answered from the data plus what was posted.
q = query parameters, J = JSON body, F = form body (x-www-form-urlencoded). Errors answer 4xx with
{"error": text} (plain text where noted). Device calls name the device by device_id + install_id;
a device becomes an attendee by linkBadge (a registration) or by posting a profile.

m.eventhub.example (the group, "shell")
  GET  /groups/<slug>                 group JSON {shows:[{abbreviation,name,app_store_short_name,location,description,icon,
                                      start_date,end_date ("yyyy-MM-dd"),size (bytes of the built database),in_preview,featured,
                                      locked}], settings:{theme:{<section>ShowsHeaderColor..,lockedBadgeColor},forcedShowCode,
                                      forcedRepeatPeriod,locale}, current_android_version, required_android_version}
  GET  /<abbr>/android/alerts/json    [{_id,title,description,date:"yyyy/MM/dd HH:mm:ss UTC",show_on_android:true,deleted:"false"}]
                                      from the show database's conferenceAlerts, newest first
  GET  /strings/json?chunked=true&timestamp=<n>  {rows:[{id,doc:{language,name,value,timestamp}}],total_rows,offset}: the next
                                      10 strings with timestamp > n, in timestamp order; offset = strings with timestamp <= n
  POST /groups/<slug>/update?device_type=android[&msaid=]  J statistics {device_id,..,s:[..],sn,i} -> {status:"OK",
                                      received:<count of J.s>, msa_id} (msa_id is stable for a device_id)
m.app-vendor.example (the show server: SyncEngine.getServerUrl returns this host); <abbr> as in the group JSON
  GET  /privacy                       the app's privacy policy page
  GET  /<abbr>/android/show           the show record: data/shows/<abbr>/show.json (features {name: bool|value, ..},
                                      full_locales/locales [{code,name}], time_zone, urlscheme, session_types, survey ids,
                                      graphics, theme, locked_features [feature names], profile_fields (the custom profile fields
                                      [{name,caption,type:"text"|"multiline"|"multiselect",options}]), ..) plus database_version (int; it
                                      changes when the show's data does: fetch the database again then)
  GET  /<abbr>/android/database       the show's SQLite database (schema.sql + data.sql); the app keeps it as <abbr>_db.sqlite3
  GET  /<abbr>/android/captions/<lang>  captions {"default"|<caption context>: {key: text}}; 404 for a language without any
  GET  /<abbr>/android/ads            [{serverId,type,live,vendor,bannerImageURL,landingPageURL,exhibitorId}] from the database's ads
  GET  /<abbr>/android/login?email&password&device_id&install_id  {error:false,attendee_id,staff_exhibitor_id} for a registration
                                      with that email and password (server.json passwords); the device is linked to it. Else {error:true}
  GET  /<abbr>/android/linkBadge?device_id&install_id&badge&lastname  {error:false,attendee_id} when the badge's registration
                                      has that last name (case-insensitive); the device is linked to it. Else {error:true}
  GET  /<abbr>/profile?device_id&install_id  online profile sign-in page; its form (POST F email, password) links the device as login does
  GET  /<abbr>/android/userInfo?device_id&install_id  the device's attendee: {attendee_id,badge,first_name,last_name,email,
                                      company,title,phone,quick_checkin_image,assets:[{name,url}],staff_exhibitor_id}; 404 if unknown
  POST /<abbr>/android/profile        J {device_id,install_id,first_name,last_name,email,company,title,phone,..} -> {attendee_id,
                                      profile}; a device with no attendee yet gets a new id (this is the app's FMID)
  GET  /<abbr>/friends/request?myid&theirid  plain text; 200 "Friend request sent" (or "You are now friends with <name>" when
                                      they accept everyone); 4xx with the reason as plain text
  GET  /<abbr>/android/defriend?device_id&friend_id&install_id  "OK" once the friendship is gone; 404 "Not friends"
  GET  /<abbr>/android/friends?device_id&install_id  {attendee_id, friends:[{serverId,firstName,lastName,company,title,phone,email,
                                      twitterProfile,facebookProfile,linkedinProfile,profileThumbUrl,status,statusDate
                                      ("yyyy/MM/dd HH:mm:ss Z"),scheduleSharedByFriend 0|1,schedule:[schedule serverIds],
                                      customFields:{name:value}}], messages:[{serverId,fromAttendeeId,fromExhibitorId,date (s),
                                      subject,message}]}
  POST /<abbr>/android/messages       J {device_id,install_id,to,subject,message} to a friend -> the message as in friends
  POST /<abbr>/android/schedule       J {device_id,install_id,share:bool,schedules:[schedule serverIds]} -> {status,count}
  GET  /<abbr>/android/meetings?exhibitor=<serverId>  [{attendee_id,name,title,meeting_slots:[{start_time,end_time}],
                                      busy_slots:[..]}] (slot times "yyyy/MM/dd HH:mm:ss UTC")
  POST /<abbr>/android/availability   J {device_id,install_id,meeting_slots:[{start_time,end_time}]} from a staff member's device:
                                      their meeting slots from now on -> {status:"OK",count}; 403 for other devices
  POST /<abbr>/android/meetings       J {device_id,install_id,exhibitor_id,attendee_id (staff),start_time,end_time (ms),message}
                                      -> {status:"OK",id}; 409 unless inside a free meeting slot
  GET  /<abbr>/android/lead?badge&device_id&install_id  for exhibitor staff devices: {badge,first_name,last_name,title,company,
                                      phone,email}
  GET  /<abbr>/android/unlock?code&username&device_id&install_id  {error:false,features:[..]} ("show" unlocks a locked show)
  GET  /<abbr>/android/surveys/<id>   {id,title,questions:[{id,text,type:"rating"(1-5)|"choice"|"text",choices,required}]}
  POST /<abbr>/android/surveys/<id>   J {device_id,install_id,other_id,type,lead_id,answers:{question id: value}} -> {status:"OK"}
  GET  /<abbr>/android/ars/sessions   [{schedule_id,title,date,duration,questions_enabled,audience_response_enabled}]
  GET  /<abbr>/android/ars/poll?schedule_id  {result:"OK",question_id,question,choices:{letter:text}} | {result:"noopenquestions"}
  POST /<abbr>/android/ars/response   J {device_id,install_id,question_id,answer:letter} -> {result:"OK",question_id,counts}
  POST /<abbr>/android/ars/question   J {device_id,install_id,schedule_id,question} -> {result:"OK",id}
  GET  /<abbr>/abstract_body_on_demand?id&body_crc32  {status:"match"} | {status:"no match",new_body_crc32,body} (CRC-32 of
                                      the UTF-8 body as an unsigned decimal string; the database's bodyCRC32 is the same)
  GET  /<abbr>/attendees/<FMID>/schedules/<schedule serverId>/checkin  HTML page titled "checkin success" or "checkin failure"
                                      with an OK link to <urlscheme>://sessionVerification?eventId=<session serverId>&result=true|false
  GET  /<abbr>                        the show's invitation page
  GET  /<abbr>/<path>                 files of data/shows/<abbr>/files (images, handouts, tiles/<place>/<z>/<x>/<y>.png, ..);
                                      also on files.example (/<abbr>/premiumdocs/<name>) and the other hosts
api.vendor.example    POST /<abbr>/iphone/flagPhoto?id  -> {id,flags:<times flagged>}
api.eventdata.example GET  /<abbr>/data/twitter.json  {total_rows,offset:0,rows:[{id,key,value:{tweet_id,from_user,text,
                                      created_at,profile_image_url}}]}: the database's twitterPosts plus posted tweets naming the
                                      show's twitter_hashtag, newest first
api.twitter.com (OAuth 1.0a, HMAC-SHA1, consumers in data/twitter.json)
  POST /oauth/request_token           -> oauth_token=..&oauth_token_secret=..&oauth_callback_confirmed=true
  GET  /oauth/authorize?oauth_token   sign-in page; its form (authorize=1) shows the PIN, or redirects to the callback
  POST /oauth/access_token            (oauth_verifier = the PIN) -> oauth_token=..&oauth_token_secret=..&user_id=..&screen_name=..
  POST /1.1/statuses/update.json      F status -> the tweet {id,id_str,text,created_at,user:{screen_name}}; 401 bad token/signature
twitter.com           GET  /<user>/status/<id>  the tweet as a page
{a,b,c}.tile.openstreetmap.org  GET /<z>/<x>/<y>.png  map tiles of osmdroid's default source (LocalPlaceDetail's map) from
                                      data/tiles/<z>/<x>/<y>.png; 404 where there is none
survey.example        GET  /index.php?sid&<sid>X..=..  LimeSurvey form for the session; POST /index.php stores the answers
"""
import base64, calendar, hashlib, hmac, html, json, mimetypes, os, re, secrets, sqlite3, ssl, sys, threading, time, traceback, zlib
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SCHEMA = os.path.join(HERE, 'schema.sql')
SRV = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target/server')
ADDR = sys.argv[2] if len(sys.argv) > 2 else '127.0.0.1'
STATE = os.path.join(SRV, 'state')
LOCK = threading.RLock()
ROUTES = []
EVENTHUB, VENDOR, TWITTER = 'm.eventhub.example', 'm.app-vendor.example', 'api.twitter.com'
SLOT = '%Y/%m/%d %H:%M:%S UTC'

class Fail(Exception):
	pass

def route(host, method, pattern):
	def deco(fn):
		ROUTES.append((host, method, re.compile(pattern), fn))
		return fn
	return deco

# --- data and state ---------------------------------------------------------------------------

def load(*p, default=None):
	try:
		with open(os.path.join(STATE, *p), encoding='utf-8') as f:
			return json.load(f)
	except FileNotFoundError:
		if default is None:
			raise Fail(404, {'error': 'Not found'})
		return default

def show(abbr):
	if not re.fullmatch(r'[a-z0-9-]+', abbr) or not os.path.isdir(os.path.join(STATE, 'shows', abbr)):
		raise Fail(404, {'error': 'No such show'})
	return 'shows/' + abbr

def secret(abbr):
	return load(show(abbr), 'server.json', default={})

def log(scope, kind, rec):
	rec = dict(rec, _time=int(time.time()))
	with LOCK:
		os.makedirs(os.path.join(STATE, scope, 'posted'), exist_ok=True)
		with open(os.path.join(STATE, scope, 'posted', kind + '.jsonl'), 'a', encoding='utf-8') as f:
			f.write(json.dumps(rec, ensure_ascii=False) + '\n')
	return rec

def logged(scope, kind):
	try:
		with LOCK, open(os.path.join(STATE, scope, 'posted', kind + '.jsonl'), encoding='utf-8') as f:
			return [json.loads(line) for line in f if line.strip()]
	except FileNotFoundError:
		return []

def crc(text):
	return str(zlib.crc32((text or '').encode('utf-8')))

def database(abbr):
	"""The show's SQLite file, (re)built from schema.sql + data.sql when missing or older than them."""
	d = os.path.join(STATE, show(abbr))
	src, out = os.path.join(d, 'data.sql'), os.path.join(d, 'db.sqlite3')
	with LOCK:
		if not os.path.exists(out) or os.path.getmtime(out) < max(os.path.getmtime(src), os.path.getmtime(SCHEMA)):
			tmp = out + '.tmp'
			if os.path.exists(tmp):
				os.remove(tmp)
			con = sqlite3.connect(tmp)
			con.create_function('crc32', 1, crc)
			with open(SCHEMA, encoding='utf-8') as a, open(src, encoding='utf-8') as b:
				con.executescript(a.read() + b.read())
			con.execute('UPDATE papers SET bodyCRC32 = crc32(body) WHERE length(body) > 0')
			con.commit()
			con.close()
			os.replace(tmp, out)
	return out

def query(abbr, sql, *args):
	con = sqlite3.connect('file:%s?mode=ro' % database(abbr), uri=True)
	con.row_factory = sqlite3.Row
	try:
		return con.execute(sql, args).fetchall()
	finally:
		con.close()

def stamp(sec, fmt=SLOT):
	return time.strftime(fmt, time.gmtime(sec))

# --- attendees, devices, friends --------------------------------------------------------------

def registration(abbr, att=None, badge=None):
	for r in secret(abbr).get('registrations', []):
		if (att and r['attendee_id'] == att) or (badge and r['badge'].lower() == badge.lower()):
			return r
	return None

def devices(abbr):
	return logged(show(abbr), 'devices')

def me(h, abbr, required=True):
	"""The attendee id of the calling device: its latest badge link or profile."""
	key = (h.arg('device_id'), h.arg('install_id'))
	att = None
	for e in devices(abbr):
		if (e['device_id'], e['install_id']) == key:
			att = e['attendee_id']
	if att is None and required:
		raise Fail(403, {'error': 'Unknown device: link your badge or fill in your profile'})
	return att

def profile(abbr, att):
	p = {}
	for e in devices(abbr):
		if e['attendee_id'] == att and e.get('profile'):
			p = e['profile']
	return p

def known(abbr, att):
	return bool(att) and (registration(abbr, att) is not None or bool(query(abbr, 'SELECT 1 FROM people WHERE attendee_id = ?', att))
		or any(e['attendee_id'] == att for e in devices(abbr)))

def friends_of(abbr, att):
	pairs = {frozenset(p) for p in secret(abbr).get('friendships', [])}
	for e in logged(show(abbr), 'friendships'):
		(pairs.add if e['op'] == 'add' else pairs.discard)(frozenset((e['a'], e['b'])))
	return sorted(x for p in pairs if att in p for x in p if x != att)

def shared_schedule(abbr, att):
	share = secret(abbr).get('shared_schedules', {}).get(att)
	for e in logged(show(abbr), 'schedules'):
		if e['attendee_id'] == att:
			share = e['schedules'] if e['share'] else None
	return share

def card(abbr, att):
	reg = registration(abbr, att) or profile(abbr, att)
	rows = query(abbr, 'SELECT name, photoUrl, twitter, facebook, linkedin, company, title, email, phone FROM people WHERE attendee_id = ?', att)
	p = dict(rows[0]) if rows else {}
	first, _, last = (p.get('name') or '').partition(' ')
	status = secret(abbr).get('statuses', {}).get(att, {})
	sched = shared_schedule(abbr, att)
	return {'serverId': att, 'firstName': reg.get('first_name', first), 'lastName': reg.get('last_name', last),
		'company': reg.get('company', p.get('company')), 'title': reg.get('title', p.get('title')), 'phone': reg.get('phone', p.get('phone')),
		'email': reg.get('email', p.get('email')), 'twitterProfile': p.get('twitter'), 'facebookProfile': p.get('facebook'),
		'linkedinProfile': p.get('linkedin'), 'profileThumbUrl': p.get('photoUrl'), 'status': status.get('status'),
		'statusDate': status.get('date'), 'scheduleSharedByFriend': 1 if sched is not None else 0, 'schedule': sched or [],
		'customFields': reg.get('custom_fields', {})}

# --- m.eventhub.example -----------------------------------------------------------------------

@route(EVENTHUB, 'GET', r'/groups/([\w-]+)')
def group(h, slug):
	g = load('groups', slug + '.json')
	for s in g.get('shows', []):
		if os.path.isdir(os.path.join(STATE, 'shows', s['abbreviation'])):
			s['size'] = os.path.getsize(database(s['abbreviation']))
	return 200, g

@route(EVENTHUB, 'GET', r'/([\w-]+)/android/alerts/json')
def alerts(h, abbr):
	rows = query(abbr, 'SELECT serverId, status, description, date FROM conferenceAlerts ORDER BY date DESC')
	return 200, [{'_id': r['serverId'], 'title': r['status'], 'description': r['description'], 'date': stamp(r['date']),
		'show_on_android': True, 'deleted': 'false'} for r in rows]

@route(EVENTHUB, 'GET', r'/strings/json')
def strings(h):
	docs = sorted(load('strings.json'), key=lambda d: d['timestamp'])
	after = int(h.q.get('timestamp') or 0)
	offset = sum(1 for d in docs if d['timestamp'] <= after)
	chunk = docs[offset:offset + 10] if h.q.get('chunked') == 'true' else docs[offset:]
	return 200, {'total_rows': len(docs), 'offset': offset,
		'rows': [{'id': '%s:%s' % (d['language'], d['name']), 'doc': d} for d in chunk]}

@route(EVENTHUB, 'POST', r'/groups/([\w-]+)/update')
def statistics(h, slug):
	load('groups', slug + '.json')
	body = h.json()
	if not isinstance(body, dict) or not isinstance(body.get('s', []), list):
		raise Fail(400, {'error': 'Expected a statistics object'})
	msa = 'msa-' + hashlib.sha1((slug + str(body.get('device_id'))).encode()).hexdigest()[:10]
	log('groups', slug + '-statistics', {'query': h.q, 'msa_id': msa, 'body': body})
	return 200, {'status': 'OK', 'received': len(body.get('s', [])), 'msa_id': msa}

# --- m.app-vendor.example: show record, database, captions ------------------------------------

@route(VENDOR, 'GET', r'/privacy')
def privacy(h):
	return 200, page('Privacy Policy', '<h1>Privacy Policy</h1><p>The app keeps your bookmarks, notes and profile on your device and sends '
		'your profile, schedule and statistics only to the show\'s server.</p>'), 'text/html'

@route(VENDOR, 'GET', r'/([\w-]+)/android/show')
def show_record(h, abbr):
	rec = load(show(abbr), 'show.json')
	rec['database_version'] = int(os.path.getmtime(database(abbr)))
	return 200, rec

@route(VENDOR, 'GET', r'/([\w-]+)/android/database')
def show_database(h, abbr):
	with open(database(abbr), 'rb') as f:
		return 200, f.read(), 'application/x-sqlite3'

@route(VENDOR, 'GET', r'/([\w-]+)/android/captions/([\w-]+)')
def captions(h, abbr, lang):
	return 200, load(show(abbr), 'captions', lang + '.json')

@route(VENDOR, 'GET', r'/([\w-]+)/android/ads')
def ads(h, abbr):
	return 200, [dict(r) for r in query(abbr, 'SELECT serverId, type, live, vendor, bannerImageURL, landingPageURL, exhibitorId FROM ads')]

# --- attendees: badge, profile, friends, messages, schedule sharing ---------------------------

@route(VENDOR, 'GET', r'/([\w-]+)/android/linkBadge')
def link_badge(h, abbr):
	reg = registration(abbr, badge=h.q.get('badge', ''))
	if not reg or reg['last_name'].lower() != h.q.get('lastname', '').strip().lower() or not h.q.get('device_id'):
		return 200, {'error': True}
	log(show(abbr), 'devices', {'device_id': h.q['device_id'], 'install_id': h.q.get('install_id'), 'attendee_id': reg['attendee_id'],
		'badge': reg['badge']})
	return 200, {'error': False, 'attendee_id': reg['attendee_id']}

@route(VENDOR, 'GET', r'/([\w-]+)/android/login')
def login(h, abbr):
	email = h.q.get('email', '').strip().lower()
	reg = next((r for r in secret(abbr).get('registrations', []) if r['email'].lower() == email), None)
	password = secret(abbr).get('passwords', {}).get(reg['attendee_id']) if reg else None
	if not password or password != h.q.get('password') or not h.q.get('device_id'):
		return 200, {'error': True}
	log(show(abbr), 'devices', {'device_id': h.q['device_id'], 'install_id': h.q.get('install_id'), 'attendee_id': reg['attendee_id'],
		'badge': reg['badge']})
	return 200, {'error': False, 'attendee_id': reg['attendee_id'], 'staff_exhibitor_id': reg.get('staff_exhibitor_id')}

@route(VENDOR, 'GET', r'/([\w-]+)/profile')
def profile_page(h, abbr):
	ids = ''.join('<input type="hidden" name="%s" value="%s"/>' % (k, html.escape(h.q.get(k, ''))) for k in ('device_id', 'install_id'))
	return 200, page('Online profile', '<h1>%s</h1><form method="post" action="/%s/profile">%s<input name="email"/><input type="password" '
		'name="password"/><button>Sign in</button></form>' % (html.escape(load(show(abbr), 'show.json')['name']), abbr, ids)), 'text/html'

@route(VENDOR, 'POST', r'/([\w-]+)/profile')
def profile_signin(h, abbr):
	h.q = dict(h.form_pairs())
	account = login(h, abbr)[1]
	if account['error']:
		return 403, page('Online profile', '<p>The email or password is not correct.</p>'), 'text/html'
	reg = registration(abbr, account['attendee_id'])
	return 200, page('Online profile', '<p>Signed in as %s %s: this device shares your profile.</p>' % (html.escape(reg['first_name']),
		html.escape(reg['last_name']))), 'text/html'

@route(VENDOR, 'GET', r'/([\w-]+)/android/userInfo')
def user_info(h, abbr):
	att = me(h, abbr, required=False)
	if att is None:
		raise Fail(404, {'error': 'Unknown device'})
	reg = registration(abbr, att) or {}
	info = dict(profile(abbr, att), attendee_id=att, assets=[])
	info.update({k: v for k, v in reg.items() if k != 'custom_fields'})
	return 200, info

@route(VENDOR, 'POST', r'/([\w-]+)/android/profile')
def post_profile(h, abbr):
	body = h.json()
	if not h.arg('device_id'):
		raise Fail(400, {'error': 'device_id missing'})
	att = me(h, abbr, required=False) or 'dev-' + hashlib.sha1((h.arg('device_id') + str(h.arg('install_id'))).encode()).hexdigest()[:8]
	fields = {k: v for k, v in body.items() if k not in ('device_id', 'install_id')}
	log(show(abbr), 'devices', {'device_id': h.arg('device_id'), 'install_id': h.arg('install_id'), 'attendee_id': att, 'profile': fields})
	return 200, {'attendee_id': att, 'profile': fields}

@route(VENDOR, 'GET', r'/([\w-]+)/friends/request')
def friend_request(h, abbr):
	mine, theirs = h.q.get('myid', ''), h.q.get('theirid', '')
	if not known(abbr, mine):
		return 403, 'Please fill in your profile first.'
	if not known(abbr, theirs) or mine == theirs:
		return 404, 'Attendee not found.'
	if theirs in friends_of(abbr, mine):
		return 409, 'You are already friends.'
	if any((e['from'], e['to']) == (mine, theirs) for e in logged(show(abbr), 'friend_requests')):
		return 409, 'Friend request already sent.'
	log(show(abbr), 'friend_requests', {'from': mine, 'to': theirs})
	if theirs in secret(abbr).get('auto_accept', []):
		log(show(abbr), 'friendships', {'op': 'add', 'a': mine, 'b': theirs})
		c = card(abbr, theirs)
		return 200, 'You are now friends with %s %s.' % (c['firstName'], c['lastName'])
	return 200, 'Friend request sent.'

@route(VENDOR, 'GET', r'/([\w-]+)/android/defriend')
def defriend(h, abbr):
	att, friend = me(h, abbr), h.q.get('friend_id')
	if friend not in friends_of(abbr, att):
		return 404, 'Not friends'
	log(show(abbr), 'friendships', {'op': 'remove', 'a': att, 'b': friend})
	return 200, 'OK'

@route(VENDOR, 'GET', r'/([\w-]+)/android/friends')
def friends(h, abbr):
	att = me(h, abbr)
	msgs = secret(abbr).get('messages', []) + logged(show(abbr), 'messages')
	return 200, {'attendee_id': att, 'friends': [card(abbr, f) for f in friends_of(abbr, att)],
		'messages': [message(m) for m in msgs if m['to'] == att]}

def message(m):
	return {'serverId': m['serverId'], 'fromAttendeeId': m.get('from'), 'fromExhibitorId': m.get('from_exhibitor'), 'date': m['date'],
		'subject': m['subject'], 'message': m['message']}

@route(VENDOR, 'POST', r'/([\w-]+)/android/messages')
def send_message(h, abbr):
	att, body = me(h, abbr), h.json()
	if body.get('to') not in friends_of(abbr, att):
		raise Fail(403, {'error': 'You can only message your friends'})
	if not (body.get('message') or '').strip():
		raise Fail(400, {'error': 'Empty message'})
	n = len(secret(abbr).get('messages', [])) + len(logged(show(abbr), 'messages')) + 1
	m = log(show(abbr), 'messages', {'serverId': 'msg-%d' % n, 'from': att, 'to': body['to'], 'subject': body.get('subject') or '',
		'message': body['message'], 'date': int(time.time())})
	return 200, message(m)

@route(VENDOR, 'POST', r'/([\w-]+)/android/schedule')
def share_schedule(h, abbr):
	att, body = me(h, abbr), h.json()
	ids = [str(i) for i in body.get('schedules', [])]
	known_ids = {r[0] for r in query(abbr, 'SELECT serverId FROM schedules')}
	if not set(ids) <= known_ids:
		raise Fail(400, {'error': 'Unknown schedules: ' + ', '.join(sorted(set(ids) - known_ids))})
	log(show(abbr), 'schedules', {'attendee_id': att, 'share': bool(body.get('share')), 'schedules': ids})
	return 200, {'status': 'OK', 'count': len(ids)}

@route(VENDOR, 'GET', r'/([\w-]+)/android/lead')
def lead(h, abbr):
	staff = registration(abbr, me(h, abbr))
	if not staff or not staff.get('staff_exhibitor_id'):
		raise Fail(403, {'error': 'Only exhibitor staff can scan leads'})
	reg = registration(abbr, badge=h.q.get('badge', ''))
	if not reg:
		raise Fail(404, {'error': 'Unknown badge'})
	log(show(abbr), 'leads', {'exhibitor': staff['staff_exhibitor_id'], 'by': staff['attendee_id'], 'badge': reg['badge']})
	return 200, {k: reg.get(k) for k in ('badge', 'first_name', 'last_name', 'title', 'company', 'phone', 'email')}

# --- meetings, unlock, surveys, ARS, abstracts, check-in --------------------------------------

def staff_of(abbr, exhibitor):
	busy = logged(show(abbr), 'meetings')
	slots = {e['staff']: e['slots'] for e in logged(show(abbr), 'availability')}
	return [{'attendee_id': r['serverId'], 'name': r['name'], 'title': r['title'],
		'meeting_slots': slots.get(r['serverId'], json.loads(r['meetingSlots'] or '[]')),
		'busy_slots': [{'start_time': stamp(m['start']), 'end_time': stamp(m['end'])} for m in busy if m['staff'] == r['serverId']]}
		for r in query(abbr, 'SELECT serverId, name, title, meetingSlots FROM exhibitorStaff WHERE exhibitorId = ?', exhibitor)]

@route(VENDOR, 'GET', r'/([\w-]+)/android/meetings')
def meetings(h, abbr):
	return 200, staff_of(abbr, h.q.get('exhibitor', ''))

@route(VENDOR, 'POST', r'/([\w-]+)/android/availability')
def availability(h, abbr):
	staff = registration(abbr, me(h, abbr))
	if not staff or not staff.get('staff_exhibitor_id'):
		raise Fail(403, {'error': 'Only exhibitor staff have meeting hours'})
	slots = h.json().get('meeting_slots')
	try:
		for s in slots:
			time.strptime(s['start_time'], SLOT), time.strptime(s['end_time'], SLOT)
	except (KeyError, TypeError, ValueError):
		raise Fail(400, {'error': 'meeting_slots: [{start_time, end_time}] as ' + SLOT})
	log(show(abbr), 'availability', {'staff': staff['attendee_id'], 'slots': slots})
	return 200, {'status': 'OK', 'count': len(slots)}

@route(VENDOR, 'POST', r'/([\w-]+)/android/meetings')
def request_meeting(h, abbr):
	att, body = me(h, abbr), h.json()
	staff = [s for s in staff_of(abbr, body.get('exhibitor_id', '')) if s['attendee_id'] == body.get('attendee_id')]
	try:
		start, end = int(body['start_time']) // 1000, int(body['end_time']) // 1000
	except (KeyError, TypeError, ValueError):
		raise Fail(400, {'error': 'start_time and end_time (ms) needed'})
	if not staff or end <= start:
		raise Fail(404 if not staff else 400, {'error': 'No such staff member' if not staff else 'The meeting ends before it starts'})
	span = lambda s: (calendar.timegm(time.strptime(s['start_time'], SLOT)), calendar.timegm(time.strptime(s['end_time'], SLOT)))
	if not any(a <= start and end <= b for a, b in map(span, staff[0]['meeting_slots'])) or \
			any(start < b and a < end for a, b in map(span, staff[0]['busy_slots'])):
		raise Fail(409, {'error': 'That time is not free'})
	n = len(logged(show(abbr), 'meetings')) + 1
	log(show(abbr), 'meetings', {'id': 'mtg-%d' % n, 'from': att, 'staff': staff[0]['attendee_id'], 'exhibitor': body['exhibitor_id'],
		'start': start, 'end': end, 'message': body.get('message')})
	return 200, {'status': 'OK', 'id': 'mtg-%d' % n}

@route(VENDOR, 'GET', r'/([\w-]+)/android/unlock')
def unlock(h, abbr):
	features = secret(abbr).get('unlock_codes', {}).get(h.q.get('code', '').strip().upper())
	if not features:
		return 403, {'error': True}
	log(show(abbr), 'unlocks', {'code': h.q['code'], 'username': h.q.get('username'), 'device_id': h.q.get('device_id'),
		'install_id': h.q.get('install_id'), 'features': features})
	return 200, {'error': False, 'features': features}

@route(VENDOR, 'GET', r'/([\w-]+)/android/surveys/([\w-]+)')
def survey(h, abbr, sid):
	s = secret(abbr).get('surveys', {}).get(sid)
	if s is None:
		raise Fail(404, {'error': 'No such survey'})
	return 200, dict(s, id=sid)

@route(VENDOR, 'POST', r'/([\w-]+)/android/surveys/([\w-]+)')
def answer_survey(h, abbr, sid):
	s, body = survey(h, abbr, sid)[1], h.json()
	answers = body.get('answers') or {}
	for q in s['questions']:
		a = answers.get(q['id'])
		if a in (None, ''):
			if q.get('required'):
				raise Fail(400, {'error': 'Please answer: ' + q['text']})
		elif (q['type'] == 'rating' and str(a) not in ('1', '2', '3', '4', '5')) or (q['type'] == 'choice' and a not in q['choices']):
			raise Fail(400, {'error': 'Not a valid answer: ' + q['text']})
	if set(answers) - {q['id'] for q in s['questions']}:
		raise Fail(400, {'error': 'Unknown questions'})
	log(show(abbr), 'surveys', dict(body, survey=sid))
	return 200, {'status': 'OK'}

@route(VENDOR, 'GET', r'/([\w-]+)/android/ars/sessions')
def ars_sessions(h, abbr):
	rows = query(abbr, 'SELECT schedules.serverId, title, date, duration, questionsEnabled, audienceResponseEnabled FROM schedules '
		'JOIN sessions ON sessions.rowid = schedules.sessionId WHERE questionsEnabled = 1 OR audienceResponseEnabled = 1 ORDER BY date')
	return 200, [{'schedule_id': r[0], 'title': r[1], 'date': r[2], 'duration': r[3], 'questions_enabled': bool(r[4]),
		'audience_response_enabled': bool(r[5])} for r in rows]

@route(VENDOR, 'GET', r'/([\w-]+)/android/ars/poll')
def ars_poll(h, abbr):
	sched = h.q.get('schedule_id')
	if not any(s['schedule_id'] == sched for s in ars_sessions(h, abbr)[1]):
		raise Fail(404, {'result': 'error', 'error': 'No audience response for this session'})
	for q in secret(abbr).get('ars', []):
		if q['schedule_id'] == sched and q['open']:
			return 200, {'result': 'OK', 'question_id': q['id'], 'question': q['text'], 'choices': q['choices']}
	return 200, {'result': 'noopenquestions'}

@route(VENDOR, 'POST', r'/([\w-]+)/android/ars/response')
def ars_response(h, abbr):
	body = h.json()
	q = next((q for q in secret(abbr).get('ars', []) if q['id'] == body.get('question_id')), None)
	if q is None or not q['open']:
		raise Fail(409, {'result': 'closed', 'error': 'This question is not open'})
	if body.get('answer') not in q['choices'] or not h.arg('device_id'):
		raise Fail(400, {'result': 'error', 'error': 'Not a choice of this question'})
	log(show(abbr), 'ars_responses', {'device_id': h.arg('device_id'), 'install_id': h.arg('install_id'), 'question_id': q['id'],
		'answer': body['answer']})
	last = {}
	for e in logged(show(abbr), 'ars_responses'):
		if e['question_id'] == q['id']:
			last[(e['device_id'], e['install_id'])] = e['answer']
	return 200, {'result': 'OK', 'question_id': q['id'], 'counts': {c: list(last.values()).count(c) for c in q['choices']}}

@route(VENDOR, 'POST', r'/([\w-]+)/android/ars/question')
def ars_question(h, abbr):
	body = h.json()
	s = [s for s in ars_sessions(h, abbr)[1] if s['schedule_id'] == body.get('schedule_id')]
	if not s or not s[0]['questions_enabled']:
		raise Fail(403, {'result': 'error', 'error': 'This session takes no questions'})
	if not (body.get('question') or '').strip():
		raise Fail(400, {'result': 'error', 'error': 'Empty question'})
	n = len(logged(show(abbr), 'ars_questions')) + 1
	log(show(abbr), 'ars_questions', {'id': n, 'schedule_id': body['schedule_id'], 'question': body['question'].strip(),
		'device_id': h.arg('device_id'), 'install_id': h.arg('install_id')})
	return 200, {'result': 'OK', 'id': n}

@route(VENDOR, 'GET', r'/([\w-]+)/abstract_body_on_demand')
def abstract_body(h, abbr):
	rows = query(abbr, 'SELECT body FROM papers WHERE serverId = ?', h.q.get('id', ''))
	if not rows:
		raise Fail(404, {'status': 'error', 'error': 'No such abstract'})
	body = secret(abbr).get('abstract_bodies', {}).get(h.q['id'], rows[0][0] or '')
	if h.q.get('body_crc32') == crc(body):
		return 200, {'status': 'match'}
	return 200, {'status': 'no match', 'new_body_crc32': crc(body), 'body': body}

@route(VENDOR, 'GET', r'/([\w-]+)/attendees/([^/]*)/schedules/([^/]+)/checkin')
def checkin(h, abbr, att, sched):
	rows = query(abbr, 'SELECT title, date, checkinEnabled, sessions.serverId FROM schedules JOIN sessions ON sessions.rowid = schedules.sessionId '
		'WHERE schedules.serverId = ?', sched)
	if not known(abbr, att):
		ok, text = False, 'Please link your badge before checking in.'
	elif not rows or not rows[0]['checkinEnabled']:
		ok, text = False, 'This session has no check-in.'
	elif rows[0]['date'] > time.time():
		ok, text = False, 'Check-in opens when the session starts.'
	else:
		if not any((e['attendee_id'], e['schedule_id']) == (att, sched) for e in logged(show(abbr), 'checkins')):
			log(show(abbr), 'checkins', {'attendee_id': att, 'schedule_id': sched})
		ok, text = True, 'You are checked in to %s.' % rows[0]['title']
	done = '%s://sessionVerification?eventId=%s&result=%s' % (load(show(abbr), 'show.json')['urlscheme'], rows[0]['serverId'] if rows else '', str(ok).lower())
	return (200 if ok else 403), page('checkin ' + ('success' if ok else 'failure'), '<p class="checkin">%s</p><p><a href="%s">OK</a></p>'
		% (html.escape(text), html.escape(done))), 'text/html'

@route('api.vendor.example', 'POST', r'/([\w-]+)/iphone/flagPhoto')
def flag_photo(h, abbr):
	show(abbr)
	if not h.q.get('id'):
		raise Fail(400, {'error': 'id missing'})
	log(show(abbr), 'photo_flags', {'id': h.q['id']})
	return 200, {'id': h.q['id'], 'flags': sum(1 for e in logged(show(abbr), 'photo_flags') if e['id'] == h.q['id'])}

# --- Twitter: feed, OAuth 1.0a, status updates --------------------------------------------------

def tweets():
	return logged('twitter', 'tweets')

def twitter_rows(abbr):
	tag = load(show(abbr), 'show.json').get('twitter_hashtag', '#' + abbr).lower()
	rows = [(r['date'], r['tweetId'], r['fromUser'], r['text'], r['fromUserProfileImageUrl']) for r in
		query(abbr, 'SELECT date, tweetId, fromUser, text, fromUserProfileImageUrl FROM twitterPosts')]
	rows += [(t['_time'], t['id_str'], t['user']['screen_name'], t['text'], None) for t in tweets() if tag in t['text'].lower()]
	return [{'id': r[1], 'key': r[0], 'value': {'tweet_id': r[1], 'from_user': r[2], 'text': r[3], 'profile_image_url': r[4],
		'created_at': stamp(r[0], '%a %b %d %H:%M:%S +0000 %Y')}} for r in sorted(rows, key=lambda r: (r[0], r[1]), reverse=True)]

@route('api.eventdata.example', 'GET', r'/([\w-]+)/data/twitter\.json')
def twitter_feed(h, abbr):
	rows = twitter_rows(abbr)
	return 200, {'total_rows': len(rows), 'offset': 0, 'rows': rows}

@route('twitter.com', 'GET', r'/(\w+)/status/(\d+)')
def tweet_page(h, user, tid):
	for abbr in sorted(os.listdir(os.path.join(STATE, 'shows'))):
		for r in twitter_rows(abbr):
			if r['id'] == tid and r['value']['from_user'] == user:
				v = r['value']
				return 200, page('@' + user, '<p><b>@%s</b></p><p>%s</p><p>%s</p>' % (html.escape(user), html.escape(v['text']),
					v['created_at'])), 'text/html'
	return 404, page('Not found', '<p>Sorry, that page does not exist.</p>'), 'text/html'

def enc(s):
	return urllib.parse.quote(str(s), safe='-._~')

def oauth(h, token_secrets):
	"""Checks the request's OAuth 1.0a HMAC-SHA1 signature; answers its oauth_* parameters."""
	auth, p = h.headers.get('Authorization', ''), {}
	if auth.startswith('OAuth '):
		for part in auth[6:].split(','):
			k, _, v = part.strip().partition('=')
			p[urllib.parse.unquote(k)] = urllib.parse.unquote(v.strip('"'))
	form = h.form_pairs()
	for k, v in list(h.q.items()) + form:
		if k.startswith('oauth_'):
			p.setdefault(k, v)
	consumer = load('twitter.json')['consumers'].get(p.get('oauth_consumer_key'))
	token = p.get('oauth_token', '')
	if consumer is None or (token and token not in token_secrets):
		raise Fail(401, {'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]})
	params = [(k, v) for k, v in p.items() if k not in ('oauth_signature', 'realm')]
	params += [(k, v) for k, v in list(h.q.items()) + form if not k.startswith('oauth_')]
	norm = '&'.join('%s=%s' % kv for kv in sorted((enc(k), enc(v)) for k, v in params))
	base = '&'.join((h.command, enc('%s://%s%s' % (h.server.scheme, TWITTER, h.path.split('?')[0])), enc(norm)))
	key = (enc(consumer) + '&' + enc(token_secrets.get(token, ''))).encode()
	sig = base64.b64encode(hmac.new(key, base.encode(), hashlib.sha1).digest()).decode()
	if p.get('oauth_signature_method') != 'HMAC-SHA1' or not hmac.compare_digest(sig, p.get('oauth_signature', '')):
		raise Fail(401, {'errors': [{'code': 32, 'message': 'Could not authenticate you.'}]})
	return p

def tokens(kind):
	return {t['token']: t for t in logged('twitter', 'tokens') if t['kind'] == kind}

@route(TWITTER, 'POST', r'/oauth/request_token')
def request_token(h):
	p = oauth(h, {})
	t = log('twitter', 'tokens', {'kind': 'request', 'token': secrets.token_hex(8), 'secret': secrets.token_hex(16),
		'callback': p.get('oauth_callback', 'oob'), 'verifier': str(secrets.randbelow(9000000) + 1000000)})
	return 200, 'oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true' % (t['token'], t['secret']), \
		'application/x-www-form-urlencoded'

@route(TWITTER, 'GET', r'/oauth/authorize')
def authorize(h):
	t = tokens('request').get(h.q.get('oauth_token'))
	if t is None:
		return 404, page('Twitter', '<p>This authorization request is unknown or expired.</p>'), 'text/html'
	name = load('twitter.json')['screen_name']
	if h.q.get('authorize') != '1':
		return 200, page('Authorize app', '<p>Sign in as @%s and let the app post for you?</p><form action="/oauth/authorize">'
			'<input type="hidden" name="oauth_token" value="%s"/><button name="authorize" value="1">Authorize app</button></form>'
			% (name, t['token'])), 'text/html'
	log('twitter', 'tokens', {'kind': 'authorized', 'token': t['token'], 'screen_name': name})
	if t['callback'] != 'oob':
		sep = '&' if '?' in t['callback'] else '?'
		return 302, '', 'text/plain', {'Location': '%s%soauth_token=%s&oauth_verifier=%s' % (t['callback'], sep, t['token'], t['verifier'])}
	return 200, page('PIN', '<p>Enter this PIN in the app:</p><h1 id="pin">%s</h1>' % t['verifier']), 'text/html'

@route(TWITTER, 'POST', r'/oauth/access_token')
def access_token(h):
	pending = tokens('request')
	p = oauth(h, {k: t['secret'] for k, t in pending.items()})
	t, who = pending.get(p.get('oauth_token')), tokens('authorized').get(p.get('oauth_token'))
	if not t or not who or p.get('oauth_verifier') != t['verifier'] or p.get('oauth_token') in tokens('access_issued'):
		raise Fail(401, {'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]})
	log('twitter', 'tokens', {'kind': 'access_issued', 'token': t['token']})
	a = log('twitter', 'tokens', {'kind': 'access', 'token': '%d-%s' % (1000 + len(pending), secrets.token_hex(10)),
		'secret': secrets.token_hex(16), 'screen_name': who['screen_name']})
	return 200, 'oauth_token=%s&oauth_token_secret=%s&user_id=%s&screen_name=%s' % (a['token'], a['secret'],
		a['token'].split('-')[0], a['screen_name']), 'application/x-www-form-urlencoded'

@route(TWITTER, 'POST', r'/1\.1/statuses/update\.json')
def status_update(h):
	access = tokens('access')
	p = oauth(h, {k: t['secret'] for k, t in access.items()})
	user = access.get(p.get('oauth_token'))
	if user is None:
		raise Fail(401, {'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]})
	text = dict(h.form_pairs()).get('status', h.q.get('status', '')).strip()
	if not text or len(text) > 280:
		raise Fail(403, {'errors': [{'code': 186, 'message': 'Status is empty or over 280 characters.'}]})
	if any(t['text'] == text and t['user']['screen_name'] == user['screen_name'] for t in tweets()):
		raise Fail(403, {'errors': [{'code': 187, 'message': 'Status is a duplicate.'}]})
	tid = str(1000000 + len(tweets()) + 1)
	t = log('twitter', 'tweets', {'id': int(tid), 'id_str': tid, 'text': text, 'created_at': stamp(time.time(), '%a %b %d %H:%M:%S +0000 %Y'),
		'user': {'screen_name': user['screen_name']}})
	return 200, {k: v for k, v in t.items() if k != '_time'}

# --- LimeSurvey (survey.example), pages, files --------------------------------------------------

@route('survey.example', 'GET', r'/index\.php')
def lime_form(h):
	sid = h.q.get('sid', '')
	title = lime_title(sid)
	if not title:
		return 404, page('Survey', '<p>This survey does not exist.</p>'), 'text/html'
	hidden = ''.join('<input type="hidden" name="%s" value="%s"/>' % (html.escape(k), html.escape(v)) for k, v in h.q.items())
	rate = ''.join('<p>%s <select name="rating_%s">%s</select></p>' % (html.escape(v), k[len(sid) + 4:], ''.join(
		'<option>%d</option>' % i for i in range(1, 6))) for k, v in h.q.items() if k.startswith(sid + 'X14X'))
	return 200, page(title, '<h1>%s</h1><p>%s, %s</p><form method="post" action="/index.php">%s%s<textarea name="comments"></textarea>'
		'<button>Submit</button></form>' % (html.escape(title), html.escape(h.q.get(sid + 'X7X28', '')),
		html.escape(h.q.get(sid + 'X7X29', '')), hidden, rate)), 'text/html'

@route('survey.example', 'POST', r'/index\.php')
def lime_answer(h):
	answers = dict(h.form_pairs())
	if not lime_title(answers.get('sid', '')):
		return 404, page('Survey', '<p>This survey does not exist.</p>'), 'text/html'
	log('survey', 'answers', answers)
	return 200, page('Thank you', '<p>Thank you. Your answers were recorded.</p>'), 'text/html'

def lime_title(sid):
	return load('survey.json').get(sid) if sid != '_' else None

def page(title, body):
	return '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>' % (html.escape(title), body)

def files(h, path):
	parts = [p for p in path.split('/') if p]
	if not parts:
		raise Fail(404, {'error': 'Not found'})
	if len(parts) == 1:
		rec = load(show(parts[0]), 'show.json')
		return 200, page(rec['name'], '<h1>%s</h1><p>Get the app for %s.</p>' % (html.escape(rec['name']), html.escape(rec['name']))), 'text/html'
	base = os.path.join(STATE, show(parts[0]), 'files')
	f = os.path.normpath(os.path.join(base, *parts[1:]))
	if not f.startswith(base + os.sep) or not os.path.isfile(f):
		raise Fail(404, {'error': 'Not found'})
	with open(f, 'rb') as fh:
		return 200, fh.read(), mimetypes.guess_type(f)[0] or 'application/octet-stream'

def osm_tile(h, z, x, y):
	f = os.path.join(STATE, 'tiles', z, x, y + '.png')
	if not os.path.isfile(f):
		raise Fail(404, {'error': 'Not found'})
	with open(f, 'rb') as fh:
		return 200, fh.read(), 'image/png'

for sub in 'abc':
	route(sub + '.tile.openstreetmap.org', 'GET', r'/(\d+)/(\d+)/(\d+)\.png')(osm_tile)

class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		self.serve('GET')

	def do_POST(self):
		self.serve('POST')

	def arg(self, name):
		body = self.json(strict=False)
		return self.q.get(name) or (body.get(name) if isinstance(body, dict) else None)

	def json(self, strict=True):
		try:
			return json.loads(self.body or b'{}')
		except ValueError:
			if strict:
				raise Fail(400, {'error': 'The body is not JSON'})
			return None

	def form_pairs(self):
		if 'x-www-form-urlencoded' not in self.headers.get('Content-Type', ''):
			return []
		return urllib.parse.parse_qsl(self.body.decode('utf-8'), keep_blank_values=True)

	def serve(self, method):
		host = (self.headers.get('Host') or '').split(':')[0].lower()
		url = urllib.parse.urlsplit(self.path)
		self.q = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
		self.body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
		try:
			for h, m, rx, fn in ROUTES:
				match = rx.fullmatch(url.path)
				if match and h == host and m == method:
					res = fn(self, *match.groups())
					break
			else:
				res = files(self, url.path) if method == 'GET' else (404, {'error': 'Not found'})
		except Fail as f:
			res = f.args
		except Exception:
			traceback.print_exc()
			res = 500, {'error': 'Server error'}
		self.reply(*res)

	def reply(self, code, body, ctype=None, headers=None):
		if isinstance(body, (dict, list)):
			body, ctype = json.dumps(body, ensure_ascii=False), ctype or 'application/json'
		if isinstance(body, str):
			body, ctype = body.encode('utf-8'), (ctype or 'text/plain') + '; charset=utf-8'
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		for k, v in (headers or {}).items():
			self.send_header(k, v)
		self.end_headers()
		self.wfile.write(body)

	def log_message(self, fmt, *args):
		sys.stderr.write('%s %s %s\n' % (time.strftime('%H:%M:%S'), self.headers.get('Host') if hasattr(self, 'headers') else '-', fmt % args))

class Server(ThreadingHTTPServer):
	request_queue_size = 64

def start(port, scheme, context=None):
	httpd = Server((ADDR, port), Handler)
	httpd.scheme = scheme
	if context:
		httpd.socket = context.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
	threading.Thread(target=httpd.serve_forever, daemon=True).start()

if __name__ == '__main__':
	tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	tls.load_cert_chain(os.path.join(SRV, 'cert.pem'), os.path.join(SRV, 'key.pem'))
	start(80, 'http')
	start(443, 'https', tls)
	print('stand-in server on', ADDR, 'ports 80 and 443, state in', STATE, flush=True)
	threading.Event().wait()
