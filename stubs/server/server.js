// Stand-in for the real TV server, which can't be had. Small local stub for
// testing the Android TV app: HTTP + WebSocket on one port, data from units.json.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT) || 8787;
const UNITS_FILE = path.resolve(process.env.UNITS || path.join(__dirname, 'units.json'));
const STATUSES = ['available', 'active', 'timeout', 'maintenance', 'rented'];

// ---- data -------------------------------------------------------------------
const units = JSON.parse(fs.readFileSync(UNITS_FILE, 'utf8')).map((u, i) => ({
  id: i + 1,
  name: u.name,
  code: String(u.pairing_code || ''),
  imagePath: u.idle_image_file ? path.resolve(path.dirname(UNITS_FILE), u.idle_image_file) : '',
  info: {
    store_name: u.store_name || '',
    branch_name: u.branch_name || '',
    branch_phone: u.branch_phone || '',
    unit_name: u.name,
    idle_message: u.idle_message || '',
    clock_mode: 'always',
    warn_minutes: 5,
    business_hours: u.business_hours || '',
    prices: u.prices || [],
    promos: u.promos || [],
    idle_layout: u.idle_layout || 'info',
    accent: u.accent || '#FFB300',
    welcome_enabled: false,
    welcome_title: '',
    welcome_seconds: 5,
  },
  state: {
    unit_id: i + 1, unit_name: u.name, status: 'available', locked: true, mode: '',
    package_name: '', customer_name: '', remaining_seconds: 0, remaining_minutes: 0,
    elapsed_seconds: 0, overtime_seconds: 0, reason: '',
  },
  token: null,
  pairedDevice: null,
  deviceInfo: null,
  sockets: new Set(),
}));

function imageBytes(unit) {
  if (!unit.imagePath) return null;
  try { return fs.readFileSync(unit.imagePath); } catch (e) { return null; }
}

// info as the app sees it; idle_image is a hash of the current image bytes
function infoOf(unit) {
  const img = imageBytes(unit);
  const hash = img ? crypto.createHash('sha1').update(img).digest('hex').slice(0, 12) : '';
  return { ...unit.info, idle_image: hash };
}

const byToken = (t) => (t ? units.find((u) => u.token === t) : undefined);
const byName = (n) => units.find((u) => u.name === n);

function push(unit, type, data) {
  const msg = JSON.stringify({ type, data });
  let sent = 0;
  for (const ws of unit.sockets) {
    if (ws.readyState === ws.OPEN) { ws.send(msg); sent++; }
  }
  return sent;
}

// ---- http helpers -----------------------------------------------------------
function send(res, code, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function readJson(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({ ok: true, value: {} });
      try {
        const value = JSON.parse(text);
        if (value === null || typeof value !== 'object' || Array.isArray(value)) throw new Error('not an object');
        resolve({ ok: true, value });
      } catch (e) { resolve({ ok: false }); }
    });
  });
}

// ---- app endpoints ----------------------------------------------------------
async function handleApp(req, res, p) {
  if (req.method === 'POST' && p === '/api/tv/pair') {
    const body = await readJson(req);
    if (!body.ok) return send(res, 400, { message: 'Body JSON tidak valid' });
    const code = String(body.value.code || '').trim().toUpperCase();
    const unit = code && units.find((u) => u.code.toUpperCase() === code);
    if (!unit) return send(res, 404, { message: 'Kode pairing tidak dikenal' });
    if (unit.token) return send(res, 409, { message: 'Kode pairing sudah dipakai' });
    unit.token = crypto.randomBytes(24).toString('hex');
    const { device_name, model, app_version, mac_address } = body.value;
    unit.pairedDevice = { device_name, model, app_version, mac_address };
    return send(res, 200, { data: { token: unit.token, info: infoOf(unit) } });
  }

  const unit = byToken(req.headers['x-tv-token']);
  if (!unit) return send(res, 401, { message: 'Token TV tidak valid' });

  if (req.method === 'GET' && p === '/api/tv/state') {
    return send(res, 200, { data: { info: infoOf(unit), state: unit.state } });
  }
  const m = p.match(/^\/api\/tv\/media\/([^/]+)$/);
  if (req.method === 'GET' && m) {
    const img = decodeURIComponent(m[1]) === 'idle' ? imageBytes(unit) : null;
    if (!img) return send(res, 404, { message: 'Media tidak ditemukan' });
    res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': img.length });
    return res.end(img);
  }
  if (req.method === 'POST' && p === '/api/tv/device-info') {
    const body = await readJson(req);
    if (!body.ok) return send(res, 400, { message: 'Body JSON tidak valid' });
    unit.deviceInfo = body.value;
    return send(res, 200, { ok: true });
  }
  return send(res, 404, { message: 'Tidak ditemukan' });
}

// ---- operator endpoints -----------------------------------------------------
async function handleOperator(req, res, p) {
  if (req.method === 'GET' && p === '/operator/units') {
    return send(res, 200, units.map((u) => ({
      name: u.name, pairing_code: u.code, paired: !!u.token, connected: u.sockets.size,
      paired_device: u.pairedDevice, state: u.state,
    })));
  }
  const m = p.match(/^\/operator\/units\/([^/]+)\/([a-z-]+)$/);
  if (!m) return send(res, 404, { message: 'not found' });
  const unit = byName(decodeURIComponent(m[1]));
  if (!unit) return send(res, 404, { message: 'unknown unit' });
  const action = m[2];

  if (req.method === 'GET' && action === 'device-info') return send(res, 200, unit.deviceInfo);
  if (req.method !== 'POST') return send(res, 404, { message: 'not found' });

  const body = await readJson(req);
  if (!body.ok) return send(res, 400, { message: 'invalid JSON body' });
  const b = body.value;

  if (action === 'state') {
    if ('status' in b && !STATUSES.includes(b.status)) {
      return send(res, 400, { message: 'status must be one of ' + STATUSES.join(', ') });
    }
    const next = { ...unit.state, ...b, unit_id: unit.id, unit_name: unit.name };
    if ('status' in b && !('locked' in b)) next.locked = b.status !== 'active';
    if ('remaining_seconds' in b && !('remaining_minutes' in b)) {
      next.remaining_minutes = Math.ceil((Number(b.remaining_seconds) || 0) / 60);
    }
    unit.state = next;
    return send(res, 200, { ok: true, sent: push(unit, 'state', unit.state), state: unit.state });
  }
  if (action === 'info') {
    const { idle_image, ...rest } = b; // idle_image is always derived from the image file
    unit.info = { ...unit.info, ...rest, unit_name: unit.info.unit_name };
    const info = infoOf(unit);
    return send(res, 200, { ok: true, sent: push(unit, 'info', info), info });
  }
  if (action === 'warning') {
    const sent = push(unit, 'warning', { title: b.title || '', message: b.message || '' });
    return send(res, 200, { ok: true, sent });
  }
  if (action === 'command') {
    if (!b.command) return send(res, 400, { message: 'command is required' });
    const sent = push(unit, 'command', { command: b.command, reason: b.reason || '' });
    if (b.command === 'unpair') {
      unit.token = null; // code becomes usable again
      unit.pairedDevice = null;
      for (const ws of unit.sockets) ws.close(1000, 'unpaired');
    }
    return send(res, 200, { ok: true, sent });
  }
  return send(res, 404, { message: 'not found' });
}

// ---- server -----------------------------------------------------------------
const server = http.createServer((req, res) => {
  const p = new URL(req.url, 'http://localhost').pathname;
  res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} ${res.statusCode}`));
  const h = p.startsWith('/api/tv/') ? handleApp : p.startsWith('/operator/') ? handleOperator : null;
  if (!h) return send(res, 404, { message: 'not found' });
  h(req, res, p).catch((e) => {
    console.error(e);
    if (!res.headersSent) send(res, 500, { message: 'internal error' });
  });
});

const wss = new WebSocketServer({ noServer: true });

server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://localhost');
  const unit = url.pathname === '/ws/tv' ? byToken(url.searchParams.get('token')) : undefined;
  if (!unit) {
    const status = url.pathname === '/ws/tv' ? '401 Unauthorized' : '404 Not Found';
    console.log(`${new Date().toISOString()} WS ${req.url} ${status.slice(0, 3)}`);
    socket.write(`HTTP/1.1 ${status}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
    return socket.destroy();
  }
  wss.handleUpgrade(req, socket, head, (ws) => {
    console.log(`${new Date().toISOString()} WS ${req.url} 101 (${unit.name}, version ${url.searchParams.get('version') || '?'})`);
    unit.sockets.add(ws);
    ws.on('close', () => unit.sockets.delete(ws));
    ws.on('error', () => unit.sockets.delete(ws));
    ws.on('message', (data, isBinary) => {
      if (isBinary) return;
      let msg;
      try { msg = JSON.parse(data.toString('utf8')); } catch (e) { return; }
      if (msg && msg.type === 'tv_device_info') unit.deviceInfo = msg.data ?? null;
    });
    ws.send(JSON.stringify({ type: 'info', data: infoOf(unit) }));
    ws.send(JSON.stringify({ type: 'state', data: unit.state }));
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`TV server stand-in on http://127.0.0.1:${PORT} (units: ${units.map((u) => `${u.name}=${u.code}`).join(', ')})`);
});
