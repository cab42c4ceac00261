// Stand-in for the servers the softphone talks to, written for this project (it is not the real
// service): the API host (PreferencesStore.apiHost(), sip.provider.example by default), the pairing
// URLs, the call-control (PBX) routes and the update catalogue at apps.example. It serves only what
// the app's clients call, with the shapes they read, from in-memory state seeded by data.json.
// HTTPS on one port (443) for every host name in data.json "hosts"; Socket.IO namespace /msg at
// /portal-socket.io/. See README.md, start.sh and stop.sh next to this file.
//
//   node server.js            start (makes run/cert.pem, run/key.pem and run/hosts when missing)
//   node server.js --prepare  only make those files, then exit
//
// Environment: PORT (default 443), STUB_RUN_DIR (default ./run), STUB_DATA (default ./data.json).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { execFileSync } = require('child_process');

const RUN = process.env.STUB_RUN_DIR || path.join(__dirname, 'run');
const PORT = Number(process.env.PORT || 443);
// STUB_IP: the loopback address to serve on (each checkout may use its own, e.g. 127.0.0.2).
const IP = process.env.STUB_IP || '127.0.0.1';
const seed = JSON.parse(fs.readFileSync(process.env.STUB_DATA || path.join(__dirname, 'data.json'), 'utf8'));

// ── Certificate and hosts file ──────────────────────────────────────────────────────────────

// One self-signed certificate (no CA) whose SAN lists every host name the app uses.
function prepare() {
  fs.mkdirSync(RUN, { recursive: true });
  const cert = path.join(RUN, 'cert.pem');
  const key = path.join(RUN, 'key.pem');
  // Made again when missing, expiring within a day, or not covering a host now listed in data.json.
  const fresh = () => {
    const x = new crypto.X509Certificate(fs.readFileSync(cert));
    return new Date(x.validTo) - now() > 86400000 && seed.hosts.every((h) => (x.subjectAltName || '').includes(`DNS:${h}`));
  };
  if (!fs.existsSync(cert) || !fs.existsSync(key) || !fresh()) {
    const san = [...seed.hosts, 'localhost'].map((h) => `DNS:${h}`).concat('IP:127.0.0.1').join(',');
    execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '825',
      '-keyout', key, '-out', cert, '-subj', `/CN=${seed.hosts[0]}/O=Softphone stub server`,
      '-addext', `subjectAltName=${san}`, '-addext', 'extendedKeyUsage=serverAuth'], { stdio: 'ignore' });
  }
  // For -Djdk.net.hosts.file: with it set the JVM resolves names from this file only.
  const hosts = ['127.0.0.1 localhost', ...seed.hosts.map((h) => `${IP} ${h}`)].join('\n') + '\n';
  fs.writeFileSync(path.join(RUN, 'hosts'), hosts);
  return { cert: fs.readFileSync(cert), key: fs.readFileSync(key) };
}

// ── State ───────────────────────────────────────────────────────────────────────────────────

const now = () => Date.now();
const rid = (bytes = 16) => crypto.randomBytes(bytes).toString('hex');
const FORWARD_KEYS = ['cf_always', 'cf_busy', 'cf_noanswer'];
const PRESENCE = ['available', 'away', 'busy', 'dnd', 'offline'];

const exts = new Map();        // extension -> { extension, name, password, status, sockets, last_seen, settings }
const tokens = new Map();      // msgToken -> extension
const failures = new Map();    // extension -> times of recent wrong passwords
const pairing = new Map();     // pairing code -> extension
const invites = new Map();     // invite token -> { extension, kind, deviceId }
const access = new Map();      // access request id -> request
const convs = new Map();       // conversation id -> { id, type, title, created_at, members: Map, messages: [] }
const messages = new Map();    // message id -> message
const attachments = new Map(); // attachment id -> { id, owner, filename, mime, size, kind, data }
const meetings = new Map();    // code -> meeting
const calls = new Map();       // leg id -> conference
const legOf = new Map();       // "ext|callId" -> leg id
let nextConv = 1, nextMsg = 1, nextAtt = 1, nextPart = 1;

for (const e of seed.extensions) {
  exts.set(e.extension, {
    extension: e.extension, name: e.name, password: e.password, status: e.status || 'available',
    sockets: 0, last_seen: null,
    settings: { cf_always: '', cf_busy: '', cf_noanswer: '', dnd: false, ...(seed.callSettings || {})[e.extension] },
  });
}
for (const p of seed.pairingCodes || []) pairing.set(p.code.trim().toUpperCase(), p.extension);
for (const i of seed.invites || []) invites.set(i.token, { extension: i.extension, kind: i.kind, deviceId: null });
for (const c of seed.conversations || []) {
  const conv = newConv(c.type, c.title || null, c.members[0], c.members);
  const list = c.messages || [];
  conv.created_at = now() - (list.length + 1) * 60000;
  list.forEach((m, i) => { addMessage(conv, m.sender, m.kind || 'text', m.body, [], null).created_at = now() - (list.length - i) * 60000 - (m.days_ago || 0) * 86400000; });
}
for (const m of seed.meetings || []) {
  meetings.set(m.code, {
    code: m.code, title: m.title, host: m.host, created_at: m.created_at, started_at: m.started_at ?? null,
    ended_at: m.ended_at ?? null, turned_away: m.turned_away || 0,
    attendees: (m.attendees || []).map((a) => ({
      name: a.name || exts.get(a.ext)?.name || a.ext, ext: a.ext ?? null, role: a.ext === m.host ? 'host' : 'participant',
      first_joined: a.first_joined, last_left: a.last_left ?? null, in_since: null,
      seconds: Math.round(((a.last_left ?? a.first_joined) - a.first_joined) / 1000),
    })),
  });
}

// The update file: a small placeholder whose sha256 is computed here, at start.
const release = seed.release;
const releaseBytes = (() => {
  const line = `${release.name} ${release.version}: placeholder package served by stubs/server.\n`;
  return Buffer.from(line.repeat(Math.ceil(release.size / line.length))).subarray(0, release.size);
})();
const releaseSha = crypto.createHash('sha256').update(releaseBytes).digest('hex');

// ── Helpers on state ────────────────────────────────────────────────────────────────────────

const presenceOf = (e) => (e.sockets > 0 ? e.status : 'offline');
const nameOf = (ext) => exts.get(ext)?.name || ext;
const normalize = (n) => String(n).replace(/[\s().-]/g, '');
const validNumber = (n) => /^\+?\d{2,32}$/.test(normalize(n));

function newConv(type, title, creator, members) {
  const c = { id: nextConv++, type, title, created_at: now(), members: new Map(), messages: [] };
  for (const ext of new Set(members)) {
    c.members.set(ext, { role: type === 'group' && ext === creator ? 'owner' : 'member', last_read: 0, muted: false, pinned: false });
  }
  convs.set(c.id, c);
  return c;
}

function addMessage(conv, sender, kind, body, atts, replyTo) {
  const m = {
    id: nextMsg++, conversation_id: conv.id, sender, kind, body: body || '', created_at: now(), edited_at: null,
    deleted_at: null, attachments: atts, meta: null, reactions: [], reply_to_id: replyTo, delivered: new Set(), hidden: new Set(),
  };
  conv.messages.push(m);
  messages.set(m.id, m);
  const mine = conv.members.get(sender);
  if (mine) mine.last_read = Math.max(mine.last_read, m.id);
  return m;
}

function messageJson(m) {
  const conv = convs.get(m.conversation_id);
  const others = [...conv.members.keys()].filter((e) => e !== m.sender);
  const rt = m.reply_to_id ? messages.get(m.reply_to_id) : null;
  return {
    id: m.id, conversation_id: m.conversation_id, sender: m.sender, sender_name: nameOf(m.sender), kind: m.kind,
    body: m.body, created_at: m.created_at, edited_at: m.edited_at, deleted_at: m.deleted_at,
    delivered_all: others.length > 0 && others.every((e) => m.delivered.has(e) || conv.members.get(e).last_read >= m.id),
    read_all: others.length > 0 && others.every((e) => conv.members.get(e).last_read >= m.id),
    attachments: m.attachments.map((id) => attachmentJson(attachments.get(id))),
    meta: m.meta, reactions: m.reactions,
    reply_to: rt ? { id: rt.id, sender: rt.sender, body: rt.deleted_at ? '' : rt.body } : null,
  };
}

const attachmentJson = (a) => ({ id: a.id, filename: a.filename, mime: a.mime, size: a.size, kind: a.kind });

function convJson(c, ext) {
  const me = c.members.get(ext);
  const seen = c.messages.filter((m) => !m.hidden.has(ext));
  const last = seen[seen.length - 1];
  const peer = c.type === 'direct' ? [...c.members.keys()].find((e) => e !== ext) || null : null;
  return {
    id: c.id, type: c.type, title: c.title, peer, peer_name: peer ? nameOf(peer) : null,
    last_body: last ? last.body : null, last_kind: last ? last.kind : null, last_sender: last ? last.sender : null,
    last_at: last ? last.created_at : c.created_at,
    unread: seen.filter((m) => m.id > me.last_read && m.sender !== ext && m.kind !== 'system' && !m.deleted_at).length,
    my_pinned: me.pinned ? 1 : 0, my_muted: me.muted ? 1 : 0, my_role: me.role, members: c.members.size,
  };
}

// ── Socket.IO (/msg) ────────────────────────────────────────────────────────────────────────

let nsp = null;
// Each connected socket sits in the room of its extension, so an event reaches all of a user's devices.
function emitTo(list, event, payload) {
  const rooms = [...list].map((e) => `ext:${e}`);
  if (nsp && rooms.length) nsp.to(rooms).emit(event, payload);
}
const emitEach = (list, event, fn) => { for (const e of list) emitTo([e], event, fn(e)); };
const membersOf = (c) => [...c.members.keys()];

function presenceChanged(e, before) {
  const p = presenceOf(e);
  if (p === before) return;
  emitTo(exts.keys(), 'presence.changed', { extension: e.extension, status: p, presence: p, last_seen: e.last_seen });
}

function attachSocket(server) {
  const { Server } = require('socket.io');
  const io = new Server(server, { path: '/portal-socket.io/', cors: { origin: true } });
  nsp = io.of('/msg');
  nsp.use((socket, next) => {
    const tok = socket.handshake.auth?.token || socket.handshake.query?.token;
    const ext = tokens.get(tok);
    if (!ext) return next(new Error('unauthorized'));
    socket.data.ext = ext;
    next();
  });
  nsp.on('connection', (socket) => {
    const e = exts.get(socket.data.ext);
    const before = presenceOf(e);
    e.sockets++;
    socket.join(`ext:${e.extension}`);
    log(`socket ${e.extension} connected (${e.sockets})`);
    presenceChanged(e, before);
    socket.on('typing', (d) => {
      const c = convs.get(Number(d?.conversation_id));
      if (!c || !c.members.has(e.extension)) return;
      const others = membersOf(c).filter((x) => x !== e.extension);
      emitTo(others, d.on === false ? 'typing.stopped' : 'typing.started', { conversation_id: c.id, extension: e.extension });
    });
    socket.on('delivered', (d) => {
      const bySender = new Map();
      for (const id of Array.isArray(d?.message_ids) ? d.message_ids : []) {
        const m = messages.get(Number(id));
        const c = m && convs.get(m.conversation_id);
        if (!c || !c.members.has(e.extension) || m.sender === e.extension || m.delivered.has(e.extension)) continue;
        m.delivered.add(e.extension);
        const k = `${m.sender}|${c.id}`;
        if (!bySender.has(k)) bySender.set(k, []);
        bySender.get(k).push(m.id);
      }
      for (const [k, ids] of bySender) {
        const [sender, cid] = k.split('|');
        emitTo([sender], 'message.delivered', { conversation_id: Number(cid), message_ids: ids, extension: e.extension });
      }
    });
    socket.on('disconnect', () => {
      const was = presenceOf(e);
      e.sockets--;
      if (e.sockets === 0) e.last_seen = now();
      log(`socket ${e.extension} disconnected (${e.sockets})`);
      presenceChanged(e, was);
    });
  });
}

// ── HTTP plumbing ───────────────────────────────────────────────────────────────────────────

class HttpError extends Error {
  constructor(status, body) { super(body.error || String(status)); this.status = status; this.body = body; }
}
const fail = (status, error, extra = {}) => { throw new HttpError(status, { error, ...extra }); };
const log = (s) => console.log(`${new Date().toISOString()} ${s}`);

function sendJson(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length, 'Cache-Control': 'no-store' });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size <= 25 * 1024 * 1024) return chunks.push(c);
      reject(new HttpError(413, { error: 'Too large' }));
      req.destroy();
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// multipart/form-data: returns { fields: {name: value}, files: {name: {filename, mime, data}} }.
function parseMultipart(raw, contentType) {
  const b = /boundary="?([^";]+)"?/i.exec(contentType || '');
  if (!b) fail(400, 'Expected multipart/form-data');
  const delim = Buffer.from(`--${b[1]}`);
  const out = { fields: {}, files: {} };
  let pos = raw.indexOf(delim);
  while (pos >= 0) {
    const start = pos + delim.length;
    if (raw.subarray(start, start + 2).toString() === '--') break;
    const next = raw.indexOf(delim, start);
    if (next < 0) break;
    const part = raw.subarray(start + 2, next - 2); // skip CRLF after the delimiter and before the next one
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString('utf8');
    const data = part.subarray(split + 4);
    const name = /name="([^"]*)"/i.exec(head)?.[1];
    const filename = /filename="([^"]*)"/i.exec(head)?.[1];
    const mime = /content-type:\s*([^\r\n]+)/i.exec(head)?.[1]?.trim() || 'application/octet-stream';
    if (name != null) {
      if (filename != null) out.files[name] = { filename, mime, data };
      else out.fields[name] = data.toString('utf8');
    }
    pos = next;
  }
  return out;
}

const routes = [];
const route = (method, pattern, handler) => routes.push({ method, pattern, handler });

function tokenExt(tok, status = 401) {
  const ext = tok && tokens.get(tok);
  if (!ext) fail(status, 'Invalid or expired token');
  return ext;
}
const bearer = (ctx) => tokenExt(/^Bearer\s+(.+)$/i.exec(ctx.req.headers.authorization || '')?.[1]);
const mt = (ctx) => tokenExt(ctx.query.get('mt'));
const origin = (ctx) => `https://${ctx.req.headers.host || seed.sip.server}`;

// ── Pairing, access requests, invites ───────────────────────────────────────────────────────

function sipConfig(ext) {
  const e = exts.get(ext);
  return {
    sipServer: seed.sip.server, sipPort: seed.sip.port, sipTransport: seed.sip.transport, sipDomain: seed.sip.domain,
    username: e.extension, extension: e.extension, password: e.password, displayName: e.name,
  };
}

route('POST', /^\/api\/vmgate\/api\/softphone-pair$/, (ctx) => {
  const code = String(ctx.body.pairingCode || ctx.body.code || '').trim().toUpperCase();
  const ext = pairing.get(code);
  if (!ext) throw new HttpError(404, { success: false, error: 'Unknown or expired pairing code' });
  const c = sipConfig(ext);
  log(`paired ${ext} with device "${ctx.body.deviceName || '?'}" (${ctx.body.kind || '?'})`);
  return {
    success: true, sipServer: c.sipServer, sipPort: c.sipPort, sipTransport: c.sipTransport, sipUser: c.username,
    sipPassword: c.password, sipDomain: c.sipDomain, displayName: c.displayName,
  };
});

route('POST', /^\/api\/dialer-access-request$/, (ctx) => {
  const deviceId = String(ctx.body.deviceId || '').trim();
  if (!deviceId) fail(400, 'deviceId is required');
  const old = [...access.values()].find((r) => r.deviceId === deviceId && r.status !== 'approved');
  if (old?.status === 'rejected') fail(403, 'Access refused by the administrator');
  if (old) return { ok: true, id: old.id, secret: old.secret, status: old.status };
  const r = {
    id: rid(8), secret: rid(24), deviceId, model: ctx.body.model || '', name: ctx.body.name || '',
    platform: ctx.body.platform || '', appVersion: ctx.body.appVersion || '', status: 'pending', extension: null, created_at: now(),
  };
  access.set(r.id, r);
  log(`access request ${r.id} from "${r.name}" (${r.model}), pending`);
  return { ok: true, id: r.id, secret: r.secret, status: r.status };
});

route('POST', /^\/api\/dialer-access-request\/status$/, (ctx) => {
  const r = access.get(String(ctx.body.id || ''));
  if (!r || r.secret !== ctx.body.secret || r.deviceId !== ctx.body.deviceId) fail(404, 'Unknown request');
  if (r.status === 'approved') return { status: 'approved', config: sipConfig(r.extension) };
  if (r.status === 'rejected') return { status: 'rejected', message: 'Access refused by the administrator' };
  return { status: 'pending', message: 'Waiting for an administrator' };
});

// Admin side (the app only waits for it): list requests, approve (assigning an extension) or reject.
function admin(ctx) {
  const key = /^Bearer\s+(.+)$/i.exec(ctx.req.headers.authorization || '')?.[1];
  if (key !== seed.adminKey) fail(401, 'Admin key required');
}
const requestJson = ({ secret, ...r }) => r;
route('GET', /^\/admin\/access-requests$/, (ctx) => { admin(ctx); return { requests: [...access.values()].map(requestJson) }; });
route('POST', /^\/admin\/access-requests\/([^/]+)$/, (ctx, id) => {
  admin(ctx);
  const r = access.get(id);
  if (!r) fail(404, 'Unknown request');
  if (ctx.body.decision === 'approve') {
    if (!exts.has(String(ctx.body.extension))) fail(400, 'extension must be one of the seeded extensions', { field: 'extension' });
    Object.assign(r, { status: 'approved', extension: String(ctx.body.extension) });
  } else if (ctx.body.decision === 'reject') r.status = 'rejected';
  else fail(400, 'decision must be "approve" or "reject"', { field: 'decision' });
  log(`access request ${id} ${r.status}${r.extension ? ` as ${r.extension}` : ''}`);
  return { ok: true, request: requestJson(r) };
});

route('POST', /^\/api\/dialer-invite-redeem$/, (ctx) => {
  const inv = invites.get(String(ctx.body.token || '').trim());
  const deviceId = String(ctx.body.deviceId || '');
  if (!inv) throw new HttpError(404, { ok: false, error: 'Unknown sign-in code' });
  if (inv.deviceId && inv.deviceId !== deviceId) throw new HttpError(410, { ok: false, error: 'This sign-in code was already used' });
  inv.deviceId = deviceId;
  if (inv.kind !== 'sip') return { ok: true, kind: inv.kind };
  return { ok: true, kind: 'sip', config: sipConfig(inv.extension) };
});

// ── Token, call settings, directory ─────────────────────────────────────────────────────────

route('POST', /^\/api\/messaging\/dialer-token$/, (ctx) => {
  const user = String(ctx.body.username || '').trim();
  const e = exts.get(user);
  const recent = (failures.get(user) || []).filter((t) => now() - t < 60000);
  if (recent.length >= 5) fail(429, 'Too many attempts');
  if (!e || e.password !== ctx.body.password) {
    failures.set(user, [...recent, now()]);
    fail(403, 'Wrong extension or password');
  }
  failures.delete(user);
  const tok = rid(24);
  tokens.set(tok, e.extension);
  return { msgToken: tok, extension: e.extension, name: e.name };
});

const settingsJson = (e) => ({ extension: e.extension, ...e.settings });
route('GET', /^\/api\/public\/phone-app\/call-settings$/, (ctx) => settingsJson(exts.get(bearer(ctx))));
route('PUT', /^\/api\/public\/phone-app\/call-settings$/, (ctx) => {
  const e = exts.get(bearer(ctx));
  const next = { ...e.settings };
  for (const k of FORWARD_KEYS) {
    if (!(k in ctx.body)) continue;
    const v = ctx.body[k] == null ? '' : normalize(ctx.body[k]);
    if (v !== '' && !validNumber(v)) fail(400, 'Enter a phone number or extension (2 to 32 digits).', { field: k });
    if (v === e.extension) fail(400, 'Calls can\'t be forwarded to this extension itself.', { field: k });
    next[k] = v;
  }
  if ('dnd' in ctx.body) {
    if (typeof ctx.body.dnd !== 'boolean') fail(400, 'dnd must be true or false.', { field: 'dnd' });
    next.dnd = ctx.body.dnd;
  }
  e.settings = next;
  return settingsJson(e);
});

route('GET', /^\/api\/dialer-directory\/?$/, (ctx) => {
  const q = (ctx.query.get('q') || '').trim().toLowerCase();
  const limit = Math.min(Math.max(Number(ctx.query.get('limit')) || 50, 1), 500);
  const list = [...exts.values()]
    .filter((e) => !q || e.extension.includes(q) || e.name.toLowerCase().includes(q))
    .slice(0, limit)
    .map((e) => ({ extension: e.extension, name: e.name, type: 'sip', online: presenceOf(e) !== 'offline', presence: presenceOf(e) }));
  return { extensions: list };
});
route('GET', /^\/api\/dialer-directory\/resolve$/, (ctx) => {
  const e = exts.get((ctx.query.get('ext') || '').trim());
  if (!e) fail(404, 'Unknown extension');
  return { extension: e.extension, name: e.name };
});

// ── Call control (PBX): conferences per call leg ────────────────────────────────────────────

function conference(ext, id) {
  const leg = calls.has(id) ? id : legOf.get(`${ext}|${id}`);
  let c = leg && calls.get(leg);
  if (c && c.host !== ext) throw new HttpError(404, { ok: false, error: 'No such call' });
  if (!c) {
    c = { leg: rid(16), host: ext, active: false, ended: false, ended_because: '', video: false, participants: [] };
    calls.set(c.leg, c);
    legOf.set(`${ext}|${id}`, c.leg);
  }
  return c;
}

const groupJson = (c, ext) => ({
  active: c.active, ended: c.ended, you_are_host: c.host === ext, host: c.host, max_participants: 8,
  ended_because: c.ended_because, video: c.video, video_codec: c.video ? 'VP8' : '',
  participants: c.participants.map((p) => ({ ...p, me: p.number === ext })),
});
const live = (p) => p.state === 'joined' || p.state === 'calling';
const participant = (number, role, state, video) => ({
  id: String(nextPart++), number, name: exts.has(number) ? nameOf(number) : '', role, state, reason: '',
  muted: false, talking: false, video,
});

// Every call-control answer carries "ok" (the client treats a body without it as "not offered").
function pbx(handler) {
  return (ctx, ...args) => {
    try {
      const ext = bearer(ctx);
      return handler(ctx, ext, conference(ext, decodeURIComponent(args[0])), ...args.slice(1));
    } catch (e) {
      if (e instanceof HttpError) throw new HttpError(e.status, { ok: false, ...e.body });
      throw e;
    }
  };
}

route('GET', /^\/api\/phone-app\/calls\/([^/]+)\/conference$/, pbx((ctx, ext, c) =>
  ({ ok: true, call: c.leg, video_conference: true, ...groupJson(c, ext) })));

route('POST', /^\/api\/phone-app\/calls\/([^/]+)\/add$/, pbx((ctx, ext, c) => {
  if (c.ended) fail(409, 'This conference has ended.');
  const number = normalize(ctx.body.number || '');
  if (!validNumber(number)) fail(400, 'Enter a phone number or extension.', { field: 'number' });
  if (number === ext) fail(400, 'You are already in this call.');
  if (c.participants.some((p) => p.number === number && live(p))) fail(409, `${nameOf(number)} is already in this call.`);
  if (c.participants.filter(live).length + (c.active ? 0 : 1) >= 8) fail(409, 'The conference is full.');
  // The first add forms the conference with the host in it; it is active once someone joins.
  if (!c.participants.length) {
    c.video = !!ctx.body.video;
    c.participants.push(participant(ext, 'host', 'joined', c.video));
  }
  const p = participant(number, 'participant', 'calling', !!ctx.body.video);
  const target = exts.get(number);
  if (target && (target.settings.dnd || target.status === 'dnd')) Object.assign(p, { state: 'failed', reason: 'do not disturb' });
  else if (!target && number.replace('+', '').length <= 6) Object.assign(p, { state: 'failed', reason: 'not found' });
  else setTimeout(() => { if (p.state === 'calling' && !c.ended) { p.state = 'joined'; c.active = true; } }, 3000); // the far end answers
  c.participants.push(p);
  return { ok: true, call: c.leg, conference: groupJson(c, ext) };
}));

route('DELETE', /^\/api\/phone-app\/calls\/([^/]+)\/conference\/participants\/([^/]+)$/, pbx((ctx, ext, c, pid) => {
  if (c.host !== ext) fail(403, 'Only the host can remove people.');
  const p = c.participants.find((x) => x.id === decodeURIComponent(pid));
  if (!p) fail(404, 'No such participant.');
  if (p.role === 'host') fail(400, 'The host can\'t be removed.');
  if (live(p)) Object.assign(p, { reason: p.state === 'calling' ? 'cancelled' : '', state: 'removed' });
  return { ok: true, call: c.leg, conference: groupJson(c, ext) };
}));

route('POST', /^\/api\/phone-app\/calls\/([^/]+)\/conference\/end$/, pbx((ctx, ext, c) => {
  if (c.host !== ext) fail(403, 'Only the host can end the call for everyone.');
  if (!c.active) fail(409, 'There is no conference on this call.');
  Object.assign(c, { active: false, ended: true, ended_because: 'ended by the host' });
  for (const p of c.participants) if (live(p)) p.state = 'left';
  return { ok: true, call: c.leg };
}));

// ── Messaging ───────────────────────────────────────────────────────────────────────────────

function memberConv(ext, id) {
  const c = convs.get(Number(id));
  if (!c || !c.members.has(ext)) fail(404, 'Conversation not found');
  return c;
}
function ownMessage(ext, id) {
  const m = messages.get(Number(id));
  if (!m || !convs.get(m.conversation_id).members.has(ext)) fail(404, 'Message not found');
  return m;
}
function systemMessage(c, actor, body) {
  const m = addMessage(c, actor, 'system', body, [], null);
  emitTo(membersOf(c), 'message.created', { conversation_id: c.id, message: messageJson(m) });
}

route('GET', /^\/api\/messaging\/me$/, (ctx) => {
  const e = exts.get(mt(ctx));
  return { extension: e.extension, name: e.name, presence: presenceOf(e), status: e.status, settings: { enabled: true } };
});

route('GET', /^\/api\/messaging\/contacts$/, (ctx) => {
  const me = mt(ctx);
  return {
    contacts: [...exts.values()].map((e) => ({
      extension: e.extension, name: e.name, kind: 'sip', presence: presenceOf(e), on_call: presenceOf(e) === 'busy',
      messaging_enabled: true, is_me: e.extension === me, last_seen: e.sockets > 0 ? now() : e.last_seen,
    })),
  };
});

route('POST', /^\/api\/messaging\/presence$/, (ctx) => {
  const e = exts.get(mt(ctx));
  const status = String(ctx.body.status || '');
  if (!PRESENCE.includes(status)) fail(400, `status must be one of ${PRESENCE.join(', ')}`, { field: 'status' });
  const before = presenceOf(e);
  e.status = status;
  presenceChanged(e, before);
  return { ok: true, presence: presenceOf(e) };
});

route('GET', /^\/api\/messaging\/conversations$/, (ctx) => {
  const me = mt(ctx);
  const list = [...convs.values()].filter((c) => c.members.has(me)).map((c) => convJson(c, me));
  list.sort((a, b) => b.my_pinned - a.my_pinned || b.last_at - a.last_at);
  return { conversations: list };
});

route('POST', /^\/api\/messaging\/conversations$/, (ctx) => {
  const me = mt(ctx);
  if (ctx.body.type === 'direct') {
    const peer = String(ctx.body.extension || '').trim();
    if (!exts.has(peer)) fail(404, 'Unknown extension', { field: 'extension' });
    if (peer === me) fail(400, 'You can\'t start a chat with yourself', { field: 'extension' });
    const found = [...convs.values()].find((c) => c.type === 'direct' && c.members.has(me) && c.members.has(peer));
    if (found) return { conversation: convJson(found, me), created: false };
    const c = newConv('direct', null, me, [me, peer]);
    emitEach(membersOf(c), 'conversation.created', (e) => ({ id: c.id, conversation: convJson(c, e) }));
    return { conversation: convJson(c, me), created: true };
  }
  if (ctx.body.type === 'group') {
    const title = String(ctx.body.title || '').trim();
    if (!title || title.length > 100) fail(400, 'A group needs a title (up to 100 characters)', { field: 'title' });
    const members = (Array.isArray(ctx.body.members) ? ctx.body.members : []).map(String);
    const unknown = members.find((x) => !exts.has(x));
    if (unknown) fail(404, `Unknown extension ${unknown}`, { field: 'members' });
    if (!members.some((x) => x !== me)) fail(400, 'Add at least one other person', { field: 'members' });
    const c = newConv('group', title, me, [me, ...members]);
    systemMessage(c, me, `${nameOf(me)} created the group "${title}"`);
    emitEach(membersOf(c), 'conversation.created', (e) => ({ id: c.id, conversation: convJson(c, e) }));
    return { conversation: convJson(c, me), created: true };
  }
  fail(400, 'type must be "direct" or "group"', { field: 'type' });
});

route('GET', /^\/api\/messaging\/conversations\/(\d+)$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const my = c.members.get(me);
  return {
    conversation: convJson(c, me),
    members: [...c.members].map(([ext, m]) => ({ extension: ext, name: nameOf(ext), role: m.role })),
    my: { role: my.role, muted: my.muted ? 1 : 0, pinned: my.pinned ? 1 : 0 },
  };
});

route('PATCH', /^\/api\/messaging\/conversations\/(\d+)$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const my = c.members.get(me);
  const title = String(ctx.body.title ?? '').trim();
  if ('title' in ctx.body) {
    if (c.type !== 'group') fail(400, 'Only groups have a title', { field: 'title' });
    if (!title || title.length > 100) fail(400, 'A group needs a title (up to 100 characters)', { field: 'title' });
  }
  if ('muted' in ctx.body) my.muted = !!ctx.body.muted;
  if ('pinned' in ctx.body) my.pinned = !!ctx.body.pinned;
  if ('muted' in ctx.body || 'pinned' in ctx.body) emitTo([me], 'conversation.updated', { id: c.id });
  if ('title' in ctx.body) {
    if (title !== c.title) {
      c.title = title;
      systemMessage(c, me, `${nameOf(me)} renamed the group to "${title}"`);
      emitTo(membersOf(c), 'conversation.updated', { id: c.id });
    }
  }
  return { ok: true, conversation: convJson(c, me) };
});

route('GET', /^\/api\/messaging\/conversations\/(\d+)\/messages$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const limit = Math.min(Math.max(Number(ctx.query.get('limit')) || 50, 1), 200);
  const before = Number(ctx.query.get('before')) || Infinity;
  const list = c.messages.filter((m) => !m.hidden.has(me) && m.id < before);
  return { messages: list.slice(-limit).map(messageJson) };
});

route('POST', /^\/api\/messaging\/conversations\/(\d+)\/messages$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const body = String(ctx.body.body ?? '').trim();
  const kind = String(ctx.body.kind || 'text');
  if (!['text', 'voice', 'image', 'file'].includes(kind)) fail(400, 'Unknown message kind', { field: 'kind' });
  if (body.length > 4000) fail(400, 'Message too long (4000 characters at most)', { field: 'body' });
  const ids = (Array.isArray(ctx.body.attachment_ids) ? ctx.body.attachment_ids : []).map(Number);
  for (const aid of ids) {
    const a = attachments.get(aid);
    if (!a || a.owner !== me || a.used) fail(400, `Attachment ${aid} is not yours to send`, { field: 'attachment_ids' });
  }
  if (!body && ids.length === 0) fail(400, 'Empty message', { field: 'body' });
  let replyTo = null;
  if (ctx.body.reply_to_id != null) {
    const r = messages.get(Number(ctx.body.reply_to_id));
    if (!r || r.conversation_id !== c.id) fail(400, 'The message replied to is not in this conversation', { field: 'reply_to_id' });
    replyTo = r.id;
  }
  for (const aid of ids) attachments.get(aid).used = true;
  const m = addMessage(c, me, kind, body, ids, replyTo);
  const json = messageJson(m);
  emitTo(membersOf(c), 'message.created', { conversation_id: c.id, message: json });
  return { message: json };
});

route('POST', /^\/api\/messaging\/conversations\/(\d+)\/read$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const my = c.members.get(me);
  const top = c.messages.length ? c.messages[c.messages.length - 1].id : 0;
  const upTo = Math.min(Number(ctx.body.up_to) || top, top);
  if (upTo > my.last_read) {
    my.last_read = upTo;
    emitTo(membersOf(c).filter((e) => e !== me), 'message.read', { conversation_id: c.id, extension: me, up_to: upTo });
    emitTo([me], 'read.self', { conversation_id: c.id, up_to: upTo });
  }
  return { ok: true, up_to: my.last_read, unread: convJson(c, me).unread };
});

route('POST', /^\/api\/messaging\/conversations\/(\d+)\/members$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  if (c.type !== 'group') fail(400, 'People can only be added to groups');
  const list = (Array.isArray(ctx.body.extensions) ? ctx.body.extensions : []).map(String);
  const unknown = list.find((x) => !exts.has(x));
  if (unknown) fail(404, `Unknown extension ${unknown}`, { field: 'extensions' });
  const added = list.filter((x) => !c.members.has(x));
  const old = membersOf(c);
  for (const x of added) c.members.set(x, { role: 'member', last_read: 0, muted: false, pinned: false });
  if (added.length) {
    systemMessage(c, me, `${nameOf(me)} added ${added.map(nameOf).join(', ')}`);
    emitEach(added, 'conversation.created', (e) => ({ id: c.id, conversation: convJson(c, e) }));
    emitTo(old, 'conversation.updated', { id: c.id });
  }
  return { ok: true, added };
});

function removeMember(c, actor, ext, text) {
  const was = c.members.get(ext);
  c.members.delete(ext);
  if (was.role === 'owner' && c.members.size) c.members.values().next().value.role = 'owner';
  emitTo([ext], 'conversation.updated', { id: c.id, removed: true });
  if (c.members.size) {
    systemMessage(c, actor, text);
    emitTo(membersOf(c), 'conversation.updated', { id: c.id });
  }
}

route('DELETE', /^\/api\/messaging\/conversations\/(\d+)\/members\/([^/]+)$/, (ctx, id, rawExt) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  const ext = decodeURIComponent(rawExt);
  if (c.type !== 'group') fail(400, 'People can only be removed from groups');
  if (!c.members.has(ext)) fail(404, 'Not a member of this group');
  if (ext !== me && c.members.get(me).role !== 'owner') fail(403, 'Only the group owner can remove people');
  removeMember(c, me, ext, ext === me ? `${nameOf(me)} left` : `${nameOf(me)} removed ${nameOf(ext)}`);
  return { ok: true };
});

route('POST', /^\/api\/messaging\/conversations\/(\d+)\/leave$/, (ctx, id) => {
  const me = mt(ctx);
  const c = memberConv(me, id);
  if (c.type !== 'group') fail(400, 'You can only leave groups');
  removeMember(c, me, me, `${nameOf(me)} left`);
  return { ok: true };
});

route('PUT', /^\/api\/messaging\/messages\/(\d+)$/, (ctx, id) => {
  const me = mt(ctx);
  const m = ownMessage(me, id);
  const body = String(ctx.body.body ?? '').trim();
  if (m.sender !== me || m.kind === 'system') fail(403, 'You can only edit your own messages');
  if (m.deleted_at) fail(409, 'This message was deleted');
  if (!body || body.length > 4000) fail(400, 'A message needs text (4000 characters at most)', { field: 'body' });
  Object.assign(m, { body, edited_at: now() });
  const json = messageJson(m);
  emitTo(membersOf(convs.get(m.conversation_id)), 'message.updated', { conversation_id: m.conversation_id, message: json });
  return { message: json };
});

route('DELETE', /^\/api\/messaging\/messages\/(\d+)$/, (ctx, id) => {
  const me = mt(ctx);
  const m = ownMessage(me, id);
  if (ctx.query.get('scope') === 'me') {
    m.hidden.add(me);
    emitTo([me], 'message.hidden', { id: m.id, conversation_id: m.conversation_id });
    return { ok: true };
  }
  if (m.sender !== me || m.kind === 'system') fail(403, 'You can only delete your own messages for everyone');
  if (!m.deleted_at) {
    Object.assign(m, { body: '', attachments: [], reactions: [], deleted_at: now() });
    emitTo(membersOf(convs.get(m.conversation_id)), 'message.deleted', { id: m.id, conversation_id: m.conversation_id });
  }
  return { ok: true };
});

route('POST', /^\/api\/messaging\/messages\/(\d+)\/react$/, (ctx, id) => {
  const me = mt(ctx);
  const m = ownMessage(me, id);
  const emoji = String(ctx.body.emoji || '').trim();
  if (!emoji || emoji.length > 16) fail(400, 'emoji is required', { field: 'emoji' });
  if (m.deleted_at) fail(409, 'This message was deleted');
  m.reactions = m.reactions.filter((r) => !(r.extension === me && r.emoji === emoji));
  if (ctx.body.on !== false) m.reactions.push({ extension: me, emoji });
  emitTo(membersOf(convs.get(m.conversation_id)), 'message.updated', { id: m.id, conversation_id: m.conversation_id, reactions: m.reactions });
  return { ok: true, reactions: m.reactions };
});

route('POST', /^\/api\/messaging\/attachments$/, (ctx) => {
  const me = mt(ctx);
  const form = parseMultipart(ctx.raw, ctx.req.headers['content-type']);
  const f = form.files.file;
  if (!f || f.data.length === 0) fail(400, 'A file is required', { field: 'file' });
  if (f.data.length > 20 * 1024 * 1024) fail(413, 'Files can be 20 MB at most');
  const kind = form.fields.voice === '1' ? 'voice' : f.mime.startsWith('image/') ? 'image' : 'file';
  const a = {
    id: nextAtt++, owner: me, filename: path.basename(f.filename) || 'file', mime: f.mime, size: f.data.length,
    kind, data: f.data, used: false,
  };
  attachments.set(a.id, a);
  return { attachment: attachmentJson(a) };
});

route('GET', /^\/api\/messaging\/attachments\/(\d+)$/, (ctx, id) => {
  const me = mt(ctx);
  const a = attachments.get(Number(id));
  const visible = a && (a.owner === me || [...messages.values()].some((m) => m.attachments.includes(a.id)
    && !m.deleted_at && convs.get(m.conversation_id).members.has(me)));
  if (!visible) fail(404, 'Attachment not found');
  const disposition = ctx.query.get('dl') === '1' ? 'attachment' : 'inline';
  ctx.res.writeHead(200, {
    'Content-Type': a.mime, 'Content-Length': a.size,
    'Content-Disposition': `${disposition}; filename="${a.filename.replace(/"/g, '')}"`,
  });
  ctx.res.end(a.data);
});

// ── Meetings ────────────────────────────────────────────────────────────────────────────────

const meetingLink = (ctx, code) => `${origin(ctx)}/meet/${code}`;
function meetingByCode(code) {
  const m = meetings.get(String(code).toLowerCase());
  if (!m) fail(404, 'No meeting with that code');
  return m;
}
function attendeeJson(a) {
  const extra = a.in_since ? Math.round((now() - a.in_since) / 1000) : 0;
  return { name: a.name, ext: a.ext, role: a.role, first_joined: a.first_joined, last_left: a.last_left, seconds: a.seconds + extra, still_in: !!a.in_since };
}
function newCode() {
  const pick = (n) => Array.from({ length: n }, () => 'abcdefghijkmnpqrstuvwxyz'[crypto.randomInt(24)]).join('');
  let code;
  do code = `${pick(3)}-${pick(4)}-${pick(3)}`; while (meetings.has(code));
  return code;
}

// Meetings are offered on the seeded SIP server's host only: a phone signed in to another host
// (phones.example) is told they are not available.
route('GET', /^\/api\/meetings\/features$/, (ctx) => {
  mt(ctx);
  return { available: (ctx.req.headers.host || '').split(':')[0] === seed.sip.server, max_people: 50 };
});

route('GET', /^\/api\/meetings\/mine$/, (ctx) => {
  const me = mt(ctx);
  const list = [...meetings.values()].filter((m) => m.host === me || m.attendees.some((a) => a.ext === me))
    .sort((a, b) => b.created_at - a.created_at)
    .map((m) => ({
      code: m.code, title: m.title, mine: m.host === me, host_ext: m.host, created_at: m.created_at,
      started_at: m.started_at, ended_at: m.ended_at, people: m.attendees.length, link: meetingLink(ctx, m.code),
    }));
  return { meetings: list };
});

route('POST', /^\/api\/meetings\/?$/, (ctx) => {
  const me = mt(ctx);
  const title = String(ctx.body.title || '').trim() || 'Meeting';
  if (title.length > 120) fail(400, 'Title too long (120 characters at most)', { field: 'title' });
  const m = { code: newCode(), title, host: me, created_at: now(), started_at: null, ended_at: null, turned_away: 0, attendees: [] };
  meetings.set(m.code, m);
  return { meeting: { code: m.code, title: m.title, link: meetingLink(ctx, m.code), host_ext: me, created_at: m.created_at } };
});

route('GET', /^\/api\/meetings\/([a-z]{3}-[a-z]{4}-[a-z]{3})\/summary$/i, (ctx, code) => {
  mt(ctx);
  const m = meetingByCode(code);
  const end = m.ended_at ?? (m.started_at ? now() : null);
  return {
    code: m.code, title: m.title, started_at: m.started_at, ended_at: m.ended_at,
    duration_seconds: m.started_at ? Math.round((end - m.started_at) / 1000) : 0,
    attendees: m.attendees.map(attendeeJson), turned_away: m.turned_away,
  };
});

// Called by the meeting page (/meet/{code}) with the token from its URL fragment.
route('POST', /^\/api\/meetings\/([a-z]{3}-[a-z]{4}-[a-z]{3})\/(join|leave)$/i, (ctx, code, action) => {
  const me = mt(ctx);
  const m = meetingByCode(code);
  let a = m.attendees.find((x) => x.ext === me);
  if (action === 'join') {
    if (!m.started_at || m.ended_at) Object.assign(m, { started_at: m.ended_at ? now() : m.started_at || now(), ended_at: null });
    if (!a) {
      a = { name: nameOf(me), ext: me, role: m.host === me ? 'host' : 'participant', first_joined: now(), last_left: null, seconds: 0, in_since: null };
      m.attendees.push(a);
    }
    if (!a.in_since) a.in_since = now();
  } else if (a?.in_since) {
    a.seconds += Math.round((now() - a.in_since) / 1000);
    Object.assign(a, { in_since: null, last_left: now() });
    if (!m.attendees.some((x) => x.in_since)) m.ended_at = now();
  }
  return { ok: true, attendees: m.attendees.map(attendeeJson) };
});

// The host's End in the meetings list: whoever is still in leaves, and the meeting is over.
route('POST', /^\/api\/meetings\/([a-z]{3}-[a-z]{4}-[a-z]{3})\/end$/i, (ctx, code) => {
  const me = mt(ctx);
  const m = meetingByCode(code);
  if (m.host !== me) fail(403, 'Only the host can end this meeting');
  for (const a of m.attendees.filter((x) => x.in_since)) {
    a.seconds += Math.round((now() - a.in_since) / 1000);
    Object.assign(a, { in_since: null, last_left: now() });
  }
  m.ended_at = now();
  return { ok: true };
});

const esc = (s) => String(s).replace(/[&<>"']/g, (ch) => `&#${ch.charCodeAt(0)};`);
route('GET', /^\/meet\/([a-z]{3}-[a-z]{4}-[a-z]{3})$/i, (ctx, code) => {
  const m = meetings.get(code.toLowerCase());
  const html = m ? `<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>${esc(m.title)}</title><style>body{background:#0c1719;color:#e8f0f0;font-family:sans-serif;padding:24px}
button{font-size:16px;padding:10px 18px}</style></head><body>
<h2>${esc(m.title)}</h2><p>Meeting ${esc(m.code)} &middot; stand-in page (no media)</p><ul id="people"></ul>
<button id="leave">Leave</button>
<script>
const t = new URLSearchParams(location.hash.slice(1)).get('t') || '';
const api = (a) => fetch('/api/meetings/${m.code}/' + a + '?mt=' + encodeURIComponent(t), {method: 'POST'}).then((r) => r.json());
const show = (j) => { document.getElementById('people').innerHTML = (j.attendees || []).filter((a) => a.still_in)
  .map((a) => '<li>' + a.name.replace(/</g, '&lt;') + (a.role === 'host' ? ' (host)' : '') + '</li>').join(''); };
api('join').then(show);
document.getElementById('leave').onclick = () => api('leave').finally(() => { location.href = 'tv365meet:leave'; });
</script></body></html>` : '<!doctype html><p>No meeting with that code.</p>';
  ctx.res.writeHead(m ? 200 : 404, { 'Content-Type': 'text/html; charset=utf-8' });
  ctx.res.end(html);
});

// ── Update catalogue (apps.example/dl/) ─────────────────────────────────────────────────────

route('GET', /^\/dl\/manifest\.json$/, () => ({
  apps: [{
    name: release.name, platform: release.platform, version: release.version, file: release.file,
    sha256: releaseSha, size: releaseBytes.length,
  }],
}));

route('GET', /^\/dl\/([^/]+)$/, (ctx, file) => {
  if (decodeURIComponent(file) !== release.file) fail(404, 'No such file');
  const size = releaseBytes.length;
  const headers = { 'Content-Type': 'application/vnd.android.package-archive', 'Accept-Ranges': 'bytes' };
  const range = /^bytes=(\d*)-(\d*)$/.exec(ctx.req.headers.range || '');
  if (!range) {
    ctx.res.writeHead(200, { ...headers, 'Content-Length': size });
    return ctx.res.end(ctx.req.method === 'HEAD' ? undefined : releaseBytes);
  }
  let start = range[1] === '' ? size - Number(range[2]) : Number(range[1]);
  let end = range[1] !== '' && range[2] !== '' ? Math.min(Number(range[2]), size - 1) : size - 1;
  if (start < 0) start = 0;
  if (start >= size || start > end) {
    ctx.res.writeHead(416, { ...headers, 'Content-Range': `bytes */${size}` });
    return ctx.res.end();
  }
  ctx.res.writeHead(206, { ...headers, 'Content-Range': `bytes ${start}-${end}/${size}`, 'Content-Length': end - start + 1 });
  ctx.res.end(ctx.req.method === 'HEAD' ? undefined : releaseBytes.subarray(start, end + 1));
});

// ── Server ──────────────────────────────────────────────────────────────────────────────────

async function handle(req, res) {
  const url = new URL(req.url, 'https://stub');
  const ctx = { req, res, query: url.searchParams, body: {}, raw: Buffer.alloc(0) };
  try {
    const method = req.method === 'HEAD' ? 'GET' : req.method;
    let match = null;
    const r = routes.find((x) => x.method === method && (match = x.pattern.exec(url.pathname)));
    if (!r) fail(404, 'Not found');
    ctx.raw = await readBody(req);
    if (/json/i.test(req.headers['content-type'] || '') && ctx.raw.length) {
      try { ctx.body = JSON.parse(ctx.raw.toString('utf8')); } catch { fail(400, 'Body is not valid JSON'); }
      if (!ctx.body || typeof ctx.body !== 'object') ctx.body = {};
    }
    const out = await r.handler(ctx, ...match.slice(1));
    if (!res.headersSent) sendJson(res, 200, out ?? { ok: true });
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    if (!res.headersSent) e instanceof HttpError ? sendJson(res, e.status, e.body) : sendJson(res, 500, { error: 'Internal error' });
  }
  log(`${req.headers.host || '-'} ${req.method} ${url.pathname} ${res.statusCode}`);
}

const tls = prepare();
if (process.argv.includes('--prepare')) process.exit(0);
const server = https.createServer({ cert: tls.cert, key: tls.key }, handle);
attachSocket(server);
server.listen(PORT, IP, () => log(`stub server on https://${IP}:${PORT} for ${seed.hosts.join(', ')}; update sha256 ${releaseSha}`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { log(`${sig}, stopping`); process.exit(0); });
