#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to: the Apple CMS video sources, the HTTPS host
of the subscription files (app.example) and the hosts of the HLS streams and posters. Everything is
served over HTTPS on one port from catalogue.json: searches match titles, details look ids up, HLS
masters, media playlists and segments are made per episode and quality (Range honoured), posters
are drawn per programme. cms-x answers in XML, cms-busy always answers busy, one stream lies on
down.example, which resolves nowhere, and "broken" lines carry nothing playable. The certificate is
made for this machine's stand-in hosts on first start (stubs/out/); hosts maps those names to this
machine for the app's JVM.

    python3 stubs/serve.py [port]        (443 by default, so https://app.example/... works)
"""
import json, os, re, ssl, struct, subprocess, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, 'out')
CATALOGUE = json.load(open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8'))
SOURCES = {s['key']: s for s in CATALOGUE['sources']}
SEGMENT_SECONDS, SEGMENTS = 4, 6
NULL_PACKET = b'\x47\x1f\xff\x10' + b'\xff' * 184


def crc32_mpeg(data):
    crc = 0xffffffff
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04c11db7 if crc & 0x80000000 else crc << 1) & 0xffffffff
    return crc.to_bytes(4, 'big')


def packet(pid, payload, counter=0):
    """One MPEG-TS packet starting a unit; a short payload is padded with adaptation-field stuffing."""
    header = bytes([0x47, 0x40 | pid >> 8, pid & 0xff])
    if len(payload) == 184:
        return header + bytes([0x10 | counter]) + payload
    stuffing = 183 - len(payload)
    return header + bytes([0x30 | counter, stuffing]) + (b'\x00' + b'\xff' * (stuffing - 1) if stuffing else b'') + payload


def section(body):
    return b'\x00' + body + crc32_mpeg(body)


def segment_head(k):
    """PAT, PMT and one ID3 tag a second: a timed-metadata stream that a player can prepare and play
    without decoding any audio or video."""
    pat = section(bytes([0x00, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0x00]))
    pmt = section(bytes([0x02, 0xb0, 18, 0, 1, 0xc1, 0, 0, 0xff, 0xff, 0xf0, 0, 0x15, 0xe1, 0x00, 0xf0, 0]))
    tag = b'ID3\x04\x00\x00\x00\x00\x00\x0a' + b'\x00' * 10
    tags = []
    for second in range(SEGMENT_SECONDS):
        pts = (10 + k * SEGMENT_SECONDS + second) * 90000
        stamp = bytes([0x21 | (pts >> 29) & 0x0e, pts >> 22 & 0xff, (pts >> 14) & 0xfe | 1, pts >> 7 & 0xff, (pts << 1) & 0xfe | 1])
        pes = b'\x00\x00\x01\xbd' + (8 + len(tag)).to_bytes(2, 'big') + b'\x84\x80\x05' + stamp + tag
        tags.append(packet(0x100, pes, second & 0x0f))
    return packet(0, pat) + packet(0x1000, pmt) + b''.join(tags)


def certificate():
    """Makes a self-signed certificate for the stand-in hosts and a PKCS12 trust store for the JVM."""
    cert, key, trust = (os.path.join(OUT, n) for n in ('cert.pem', 'key.pem', 'trust.p12'))
    if not os.path.exists(trust):
        os.makedirs(OUT, exist_ok=True)
        names = open(os.path.join(HERE, 'hosts')).read().split('\n')[0].split()[1:]
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=app.example',
                        '-addext', 'subjectAltName=' + ','.join('DNS:' + n for n in names) + ',IP:127.0.0.1',
                        '-keyout', key, '-out', cert], check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'suibo-stub', '-file', cert, '-keystore', trust,
                        '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
    return cert, key


def api(source):
    return 'https://%s/api.php/provide/vod/%s' % (source['host'], 'at/xml/' if source['type'] == 0 else '')


def site(source):
    return {'key': source['key'], 'name': source['name'], 'type': source['type'], 'api': api(source), 'searchable': 1}


def copies(source_key):
    """Every (programme, copy) that a source holds."""
    return [(p, c) for p in CATALOGUE['programmes'] for c in p['copies'] if c['source'] == source_key]


def find_copy(source_key, vod_id):
    return next(((p, c) for p, c in copies(source_key) if c['id'] == vod_id), (None, None))


def fold(text):
    return re.sub(r'\s+', '', text).lower()


def episode_name(line, n):
    return line['episode'].format(n)


def play_url(copy, line_index, line, n):
    host = 'down.example' if line.get('down') else 'media.example'
    return 'https://%s/hls/%s/%s/%d/%d/master.m3u8' % (host, copy['source'], copy['id'], line_index, n)


def row(programme, copy):
    lines = copy['lines']
    return {
        'vod_id': copy['id'], 'vod_name': copy.get('title', programme['title']), 'type_name': programme['type'],
        'vod_pic': 'https://img.example/poster/%s-%s.png' % (copy['source'], copy['id']),
        'vod_year': programme['year'], 'vod_remarks': copy['remarks'], 'vod_content': programme['content'],
        'vod_play_from': '$$$'.join(line['name'] for line in lines),
        'vod_play_url': '$$$'.join('#'.join('%s$%s' % (episode_name(line, n), play_url(copy, i, line, n))
                                            for n in range(1, line['count'] + 1)) for i, line in enumerate(lines)),
    }


def xml(rows):
    videos = ''.join(
        '<video><id>%s</id><name><![CDATA[%s]]></name><pic>%s</pic><type>%s</type><year>%s</year><note><![CDATA[%s]]></note>'
        '<des><![CDATA[%s]]></des><dl>%s</dl></video>' % (
            escape(r['vod_id']), r['vod_name'], escape(r['vod_pic']), escape(r['type_name']), r['vod_year'], r['vod_remarks'],
            r['vod_content'], ''.join('<dd flag="%s"><![CDATA[%s]]></dd>' % (escape(f), u)
                                      for f, u in zip(r['vod_play_from'].split('$$$'), r['vod_play_url'].split('$$$'))))
        for r in rows)
    return '<?xml version="1.0" encoding="utf-8"?><rss version="5.1"><list page="1" pagecount="1" pagesize="20" recordcount="%d">%s</list></rss>' % (len(rows), videos)


def png(width, height, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * width for _ in range(height))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        url = urlsplit(self.path)
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        source = next((s for s in SOURCES.values() if s['host'] == host), None)
        if host == 'app.example':
            return self.subscription(url.path)
        if source is not None and url.path.startswith('/api.php/provide/vod/'):
            return self.cms(source, query)
        if host == 'media.example' and url.path.startswith('/hls/'):
            return self.hls(url.path.split('/')[2:])
        match = re.fullmatch(r'/poster/([\w-]+)-(\w+)\.png', url.path)
        if host == 'img.example' and match and find_copy(*match.groups())[0]:
            colour = zlib.crc32(match.group(0).encode()).to_bytes(4, 'big')[:3]
            return self.send(200, 'image/png', png(120, 168, colour))
        self.send(404, 'text/plain', b'not found')

    def subscription(self, path):
        repos = sorted({s['repo'] for s in SOURCES.values()})
        if path == '/suibo/cms.json':
            body = {'sites': [site(s) for s in SOURCES.values()] + CATALOGUE['skipped']}
        elif path == '/suibo/multi.json':
            body = {'urls': [{'name': '仓库%d' % r, 'url': 'https://app.example/suibo/repo-%d.json' % r} for r in repos]}
        elif re.fullmatch(r'/suibo/repo-\d+\.json', path) and int(path[12:-5]) in repos:
            body = {'sites': [site(s) for s in SOURCES.values() if s['repo'] == int(path[12:-5])]}
        else:
            return self.send(404, 'text/plain', b'not found')
        self.send(200, 'application/json', json.dumps(body, ensure_ascii=False).encode())

    def cms(self, source, query):
        if source.get('busy'):
            return self.send(200, 'application/json', json.dumps({'code': 0, 'msg': '请求过于频繁，请稍后再试'}, ensure_ascii=False).encode())
        held = copies(source['key'])
        if 'ids' in query:
            wanted = query['ids'].split(',')
            found = [(p, c) for p, c in held if c['id'] in wanted]
        else:
            term = fold(query.get('wd', ''))
            found = [(p, c) for p, c in held if term in fold(c.get('title', p['title']))]
        rows = [row(p, c) for p, c in found]
        if source['type'] == 0:
            return self.send(200, 'text/xml; charset=utf-8', xml(rows).encode())
        body = {'code': 1, 'msg': '数据列表', 'page': 1, 'pagecount': 1, 'limit': '20', 'total': len(rows), 'list': rows}
        self.send(200, 'application/json; charset=utf-8', json.dumps(body, ensure_ascii=False).encode())

    def hls(self, parts):
        """parts: source, id, line, episode, then master.m3u8 | <height>/index.m3u8 | <height>/seg<k>.ts"""
        programme, copy = find_copy(*parts[:2]) if len(parts) >= 5 else (None, None)
        lines = copy['lines'] if copy else []
        line = lines[int(parts[2])] if parts[2].isdigit() and int(parts[2]) < len(lines) else None
        if line is None or not parts[3].isdigit() or not 1 <= int(parts[3]) <= line['count']:
            return self.send(404, 'text/plain', b'not found')
        heights = line['heights']
        if parts[4:] == ['master.m3u8']:
            variants = ''.join('#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%dx%d\n%d/index.m3u8\n' % (h * 4000, h * 16 // 9, h, h) for h in heights)
            return self.send(200, 'application/vnd.apple.mpegurl', ('#EXTM3U\n#EXT-X-VERSION:3\n' + variants).encode())
        if len(parts) != 6 or not parts[4].isdigit() or int(parts[4]) not in heights:
            return self.send(404, 'text/plain', b'not found')
        height = int(parts[4])
        if parts[5] == 'index.m3u8':
            segments = ''.join('#EXTINF:%d.0,\nseg%d.ts\n' % (SEGMENT_SECONDS, k) for k in range(SEGMENTS))
            return self.send(200, 'application/vnd.apple.mpegurl', (
                '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-PLAYLIST-TYPE:VOD\n%s#EXT-X-ENDLIST\n' % (SEGMENT_SECONDS, segments)).encode())
        match = re.fullmatch(r'seg(\d+)\.ts', parts[5])
        if not match or int(match.group(1)) >= SEGMENTS:
            return self.send(404, 'text/plain', b'not found')
        # A segment is as long as its variant's bitrate asks: its timed metadata, then null packets.
        size = height * 4000 * SEGMENT_SECONDS // 8 // 188 * 188
        # A broken line answers like the others but carries nothing a player can prepare.
        head = b'' if line.get('broken') else segment_head(int(match.group(1)))
        start, end = 0, size - 1
        ranged = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range') or '')
        if ranged:
            start, end = int(ranged.group(1)), min(int(ranged.group(2) or end), end)
            if start > end:
                return self.send(416, 'text/plain', b'range not satisfiable', {'Content-Range': 'bytes */%d' % size})
        body = (head + NULL_PACKET * ((end + 1) // 188 + 1 - len(head) // 188))[start:end + 1]
        headers = {'Accept-Ranges': 'bytes'}
        if ranged:
            headers['Content-Range'] = 'bytes %d-%d/%d' % (start, end, size)
        self.send(206 if ranged else 200, 'video/mp2t', body, headers)

    def send(self, code, content_type, body, headers=None):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('Host', '-') if hasattr(self, 'headers') else '-', format % args))


if __name__ == '__main__':
    cert, key = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('serving on https://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
