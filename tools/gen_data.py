#!/usr/bin/env python3
"""Writes the data files the game loads from the jar root: p, l0, m and r0 (with r1, r2... and
619, see build_r0).

    python3 tools/gen_data.py OUTDIR [--app-name NAME] [--carrier C] [--online-scores on|off]
        [--score-url URL] [--more-url URL] [--sms on|off] [--licence TEXT]

The readable sources are in tools/data: strings.txt (the English strings of l0), menu.py (the
menu script m), sim.py (the TycoonSim data, resource 597), art.py (placeholder images and sprites)
and music.py (the MIDI tunes, resources 5 to 12). Every layout below is the one the game's
classes read (ResourceLoader, ScriptScreen, AnimatedSprite, TycoonSim); all numbers are
big-endian, as DataInputStream reads them.
"""

import argparse
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, 'data'))
sys.dont_write_bytecode = True   # leave no __pycache__ in the source tree

import art    # noqa: E402
import menu   # noqa: E402
import music  # noqa: E402
import sim    # noqa: E402

RESOURCE_COUNT = 620
STRING_COUNT = 217
MENU_LIMIT = 550
PACK_LIMIT = 60000
FILE_COUNT = 3


# ---------------------------------------------------------------- binary helpers

def utf(text):
    """Java's modified UTF-8 with its 16-bit length, as DataOutputStream.writeUTF writes it."""
    out = bytearray()
    for ch in text:
        c = ord(ch)
        units = [c] if c <= 0xFFFF else [0xD800 + ((c - 0x10000) >> 10), 0xDC00 + ((c - 0x10000) & 0x3FF)]
        for u in units:
            if 0 < u < 0x80:
                out.append(u)
            elif u < 0x800:
                out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
            else:
                out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    if len(out) > 0xFFFF:
        raise ValueError('string too long: %r' % text[:40])
    return struct.pack('>H', len(out)) + bytes(out)


class Out(object):
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v)

    def s8(self, v):
        self.b += struct.pack('>b', v)

    def u16(self, v):
        self.b += struct.pack('>H', v)

    def s16(self, v):
        self.b += struct.pack('>h', v)

    def s32(self, v):
        self.b += struct.pack('>i', v)

    def boolean(self, v):
        self.u8(1 if v else 0)

    def utf(self, text):
        self.b += utf(text)

    def raw(self, data):
        self.b += data

    def bytes(self):
        return bytes(self.b)


# ---------------------------------------------------------------- p: tagged properties

def build_p(opts):
    o = Out()
    o.u8(1)
    o.utf(opts.app_name)
    o.u8(2)
    o.utf(opts.carrier)
    o.u8(3)
    o.boolean(opts.online_scores)
    o.u8(4)
    o.utf(opts.score_url)
    o.u8(5)
    o.utf(opts.more_url)
    o.u8(6)
    o.boolean(opts.sms)
    o.u8(8)
    o.utf(opts.licence)
    return o.bytes()


# ---------------------------------------------------------------- l0: the English locale

def read_strings(path):
    """strings.txt: one 'id text' per line; '#' starts a comment line. \\n stays as the two
    characters the game breaks lines at. Ids not listed are empty."""
    strings = [''] * STRING_COUNT
    seen = set()
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\n').rstrip()
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            head, _, text = line.partition(' ')
            i = int(head)
            if not 0 <= i < STRING_COUNT or i in seen:
                raise ValueError('%s:%d: bad or repeated id %s' % (path, number, head))
            seen.add(i)
            strings[i] = text.strip()
    return strings


def build_l0(strings, code, name):
    head = utf(code) + utf(name)
    if len(utf(code)) != 7:
        raise ValueError('the locale code must be 5 bytes (ResourceLoader skips 7)')
    records = [utf(s) for s in strings]
    offsets = []
    pos = len(head) + 4 * STRING_COUNT
    for r in records:
        offsets.append(pos)
        pos += len(r)
    return head + struct.pack('>%di' % STRING_COUNT, *offsets) + b''.join(records)


# ---------------------------------------------------------------- m: the menu script

def menu_screen_bytes(s):
    o = Out()
    kind = s['kind']
    mode = {'list': 0, 'locales': 0, 'message': 1, 'page': 2, 'game': 4, 'scores': 5}[kind]
    o.u8(mode)
    o.u8(s['primary'])
    o.u8(s['secondary'])
    if kind in ('game', 'scores'):
        return o.bytes()
    o.u8(s.get('style', 0))
    if kind == 'page':
        o.s16(s['text'])
        return o.bytes()
    o.s16(s['title'])
    o.s32(s.get('image', -1))
    o.s8(1 if s.get('hide_title') else 0)
    o.u8(len(s['commands']))
    for label, ctype in s['commands']:
        o.s16(label)
        o.u8(ctype)
    if kind == 'locales':
        return o.bytes()
    if kind == 'message':
        o.s16(s['text'])
        pairs = [v for pair in s.get('pairs', ()) for v in pair]
        o.u8(s.get('flags', 0))
        o.u8(len(pairs))
        for v in pairs:
            o.u8(v)
        return o.bytes()
    items = s['items']
    o.u8(len(items))
    o.u8(sum(len(it['options'][1]) for it in items if it.get('options')))
    o.u8(sum(2 * len(it.get('pairs', ())) for it in items))
    for it in items:
        o.u8(it.get('slot', 0))
        o.u8(it.get('lock', 0))
        o.s16(it['label'])
        o.s32(it.get('icon', -1))
        o.u8(it.get('target', s['primary']))
        o.u8(it.get('flags', 0))
        options = it.get('options')
        if options:
            o.u8(len(options[1]))
            o.u8(options[0])
            for label in options[1]:
                o.s16(label)
        else:
            o.u8(0)
        pairs = [v for pair in it.get('pairs', ()) for v in pair]
        o.u8(len(pairs))
        for v in pairs:
            o.u8(v)
    return o.bytes()


def build_m(sms):
    screens = menu.screens(sms)
    count = menu.SCREEN_COUNT
    head = Out()
    head.u8(count)
    table_pos = len(head.b)
    head.raw(b'\0\0' * count)
    for v in menu.VALUES:
        head.s32(v)
    head.s16(0)  # nothing to skip before the letter tables
    for letters in menu.LETTERS:
        data = letters.encode('latin-1')
        head.u8(len(data))
        head.raw(data)
    body = bytearray(head.b)
    entries = {}
    for number in sorted(screens):
        entries[number] = len(body)
        body += menu_screen_bytes(screens[number])
    for s in range(1, count + 1):
        entry = entries.get(s, entries[menu.MAIN])   # unused numbers lead to the main menu
        jump = entry - (2 * s + 1)
        assert jump >= 0
        struct.pack_into('>h', body, table_pos + 2 * (s - 1), jump)
    if len(body) > MENU_LIMIT:
        raise ValueError('menu script is %d bytes, ScriptScreen reads at most %d' % (len(body), MENU_LIMIT))
    return bytes(body)


# ---------------------------------------------------------------- images

def adler32(data):
    return zlib.adler32(data) & 0xFFFFFFFF


def crc32(data):
    return zlib.crc32(data) & 0xFFFFFFFF


def png(width, height, pixels, palette):
    """A true PNG (images 0 to 4 go through Image.createImage): indexed, index 0 transparent."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', crc32(kind + data))
    rows = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    plte = b''.join(struct.pack('>BBB', *c) for c in palette)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def raw_image(width, height, pixels):
    """AnimatedSprite.loadImage data for a palette kind (< 254): u16 w, u16 h, the Adler-32 of the
    scanlines and the CRC-32 of the IDAT chunk that encodePng builds around them (one stored
    deflate block), then one palette index per pixel."""
    rows = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    n = len(rows)
    if n > 0xFFFF:
        raise ValueError('image %dx%d too big for one stored block' % (width, height))
    adler = adler32(rows)
    idat = b'IDAT\x78\x01\x01' + struct.pack('<HH', n, n ^ 0xFFFF) + rows + struct.pack('>I', adler)
    return struct.pack('>HHII', width, height, adler, crc32(idat)) + bytes(pixels)


# ---------------------------------------------------------------- sprites

def box_bytes(o, b):
    kind, x, y, w, h = b
    o.u8(kind)
    o.s16(w)
    o.s16(h)
    o.s16(x)
    o.s16(y)


def sprite_bytes(spec, image_id):
    o = Out()
    frames = spec['frames']

    def frame_body(fr):
        o.u8(len(fr['boxes']))
        o.u8(len(fr['parts']))
        for b in fr['boxes']:
            box_bytes(o, b)
        for x, y, img in fr['parts']:
            o.s16(x)
            o.s16(y)
            o.s32(image_id(img))
            o.u8(art.KIND)

    if spec['fmt'] == 1:
        assert len(frames) == 1
        for v in (spec['w'], spec['h'], spec['ox'], spec['oy']):
            o.s16(v)
        frame_body(frames[0])
    else:
        o.s8(len(frames))
        for v in (spec['w'], spec['h'], spec['ox'], spec['oy']):
            o.s16(v)
        for j, fr in enumerate(frames):
            o.s16(fr['dur'])
            alias = fr.get('alias', -1)
            o.s8(alias)
            if alias == -1 or alias == j:
                frame_body(fr)
    return o.bytes()


# ---------------------------------------------------------------- r0

def build_r0():
    """The resources 0 to 619 in ResourceLoader's packed layout. r0 starts with 620 + FILE_COUNT
    offsets: entry i (< 620) is resource i's byte offset in its packed file, or minus its size if it
    is stored in a file of its own named by its id; entry 620 + n is the length of packed file n.
    Packed files follow each other in id order: r0, then r1 from the resource whose offset is 0, and
    so on, at most FILE_COUNT of them, each of at most PACK_LIMIT bytes. The palette list 619, the
    last id, has its own file "619". The image data the sprites and image references name goes to
    the free ids, in id order."""
    fixed = {}
    for i, spec in art.PNG_IMAGES.items():
        w, h, pixels = art.draw(spec)
        fixed[i] = png(w, h, pixels, art.PALETTE)
    fixed.update(music.tunes())
    fixed[sim.RESOURCE] = sim_bytes()
    images = [('palette',)]         # the palette, then every image in order of first use

    def collect(spec):
        if spec not in images:
            images.append(spec)
        return 0
    for i, spec in sorted(art.SPRITES.items()):
        fixed[i] = sprite_bytes(spec, collect)      # sizes do not depend on the image ids
    for i in art.IMAGE_REFS:
        collect(art.IMAGE_REFS[i])
        fixed[i] = b'\0' * 5
    data = {('palette',): b''.join(struct.pack('>BBB', *c) for c in art.PALETTE)}
    for spec in images[1:]:
        w, h, pixels = art.draw(spec)
        data[spec] = raw_image(w, h, pixels)
    ids = [i for i in range(RESOURCE_COUNT) if i != art.PALETTE_LIST]

    def fixed_run(k):
        """Bytes of the fixed resources from ids[k] up to the next free id, which could start a file."""
        total = 0
        while k < len(ids) and ids[k] in fixed:
            total += len(fixed[ids[k]])
            k += 1
        return total + 1

    header = 4 * (RESOURCE_COUNT + FILE_COUNT)
    res, image_ids, packs = {}, {}, [[]]
    size = header
    waiting = list(images)
    for k, i in enumerate(ids):
        if i not in fixed and size + (len(data[waiting[0]]) if waiting else 1) + fixed_run(k + 1) > PACK_LIMIT:
            packs.append([])                # this file is full: id i starts the next one
            size = 0
        if i in fixed:
            res[i] = fixed[i]
        elif waiting:
            spec = waiting.pop(0)
            image_ids[spec] = i
            res[i] = data[spec]
        packs[-1].append(i)
        size += len(res.get(i, b'\0'))     # unused ids still get one byte: every size must be > 0
    assert not waiting and len(packs) <= FILE_COUNT

    for i, spec in art.SPRITES.items():
        res[i] = sprite_bytes(spec, lambda img: image_ids[img])
    for i, spec in art.IMAGE_REFS.items():
        res[i] = struct.pack('>iB', image_ids[spec], art.KIND)
    own_file = {art.PALETTE_LIST: struct.pack('>ii', 1, image_ids[('palette',)])}
    offsets = [0] * (RESOURCE_COUNT + FILE_COUNT)
    files = {}
    for n, pack in enumerate(packs):
        body = bytearray()
        for i in pack:
            offsets[i] = (header if n == 0 else 0) + len(body)
            body += res.get(i, b'\0')
        files['r%d' % n] = body
        offsets[RESOURCE_COUNT + n] = (header if n == 0 else 0) + len(body)
        assert offsets[RESOURCE_COUNT + n] <= PACK_LIMIT
    for i, d in own_file.items():
        offsets[i] = -len(d)
        files[str(i)] = d
    files['r0'] = struct.pack('>%di' % (RESOURCE_COUNT + FILE_COUNT), *offsets) + bytes(files['r0'])
    return dict((name, bytes(d)) for name, d in files.items())


def sim_bytes():
    cfg = Out()
    for name in ('incomeScale', 'reserveGrowth', 'reserveDecay', 'fundsRate', 'moraleRate', 'moraleBaseline'):
        cfg.u16(sim.RATES[name])
    cfg.s16(len(sim.RULES))
    for rule_type, weight, chance, param, target, arg in sim.RULES:
        cfg.u16(rule_type)
        cfg.u16(weight)
        cfg.u16(chance)
        cfg.s16(param)
        cfg.u16(target)
        cfg.u16(arg)
    o = Out()
    o.s16(len(cfg.b))
    o.raw(cfg.bytes())
    units = Out()
    assert len(sim.UNITS) == 48
    for row in sim.UNITS:
        assert len(row) == 12
        for v in row:
            units.s16(v)
    o.s16(len(units.b))
    o.raw(units.bytes())
    status_size = 48 * 2 + 4 * 4
    o.s16(status_size)
    for club in sim.CLUBS:
        for unit in range(48):
            o.s16(1 if unit in club['enabled'] else 0)
        for name in ('funds', 'income', 'reserve', 'morale'):
            o.s32(club[name] << 8)
    return o.bytes()


# ---------------------------------------------------------------- command line

def flag(text):
    v = text.strip().lower()
    if v in ('1', 'on', 'true', 'yes'):
        return True
    if v in ('0', 'off', 'false', 'no'):
        return False
    raise argparse.ArgumentTypeError('expected on or off, got %r' % text)


def main(argv):
    ap = argparse.ArgumentParser(description='Writes p, l0, m and r0 into OUTDIR.')
    ap.add_argument('outdir')
    ap.add_argument('--app-name', default='Party', help='p tag 1')
    ap.add_argument('--carrier', default='generic', help='p tag 2 (the "car=" value and request field)')
    ap.add_argument('--online-scores', type=flag, default=False, help='p tag 3: online leaderboard')
    ap.add_argument('--score-url', default='http://127.0.0.1:18080/',
                    help='p tag 4: score service base, "services/hybrid/<action>" is appended')
    ap.add_argument('--more-url', default='http://127.0.0.1:18080/more?', help='p tag 5: "more games" link')
    ap.add_argument('--sms', type=flag, default=True, help='p tag 6: "send to a friend" by SMS')
    ap.add_argument('--licence', default='', help='p tag 8: appended to string 192 in the phone field')
    opts = ap.parse_args(argv)
    if not opts.score_url.endswith('/'):
        ap.error('--score-url must end in "/"')
    os.makedirs(opts.outdir, exist_ok=True)
    files = build_r0()
    files['p'] = build_p(opts)
    files['l0'] = build_l0(read_strings(os.path.join(HERE, 'data', 'strings.txt')), 'en-GB', 'English')
    files['m'] = build_m(opts.sms)
    for name, data in files.items():
        with open(os.path.join(opts.outdir, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1:])
