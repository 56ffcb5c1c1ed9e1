"""Placeholder art: flat-colour images and the sprites that place them.

Images are specs (shape, width, height, ...) that draw() turns into palette indexes; index 0 is
transparent. Images 0-4 become real PNGs, every other image is raw image data for
AnimatedSprite.loadImage with palette KIND (the single palette that resource 619 lists).

Sprites (AnimatedSprite formats 0 and 1) are dicts: fmt, w, h, ox, oy and frames, each frame
with 'dur' (ms; format 0), 'boxes' [(type, x, y, w, h)] and 'parts' [(x, y, image spec)].
A part is drawn at (draw point - origin + part offset).

The club view: Party draws its layers at (originX, originY), and originX comes from the club
layout sprite 526 (its box 0 minus its origin), which is also the first dancer's spot. So the
layers are drawn LAYER_X pixels right of the floor picture; the pieces below are placed in
screen coordinates of the 176x240 club (x 0..175, y 0..239) and shifted back by LAYER_X.
"""

import math

KIND = 0
PALETTE_LIST = 619

# ---------------------------------------------------------------- palette

WHITE, LIGHT, GREY, DARK, RED, ORANGE, YELLOW, GREEN, CYAN, BLUE = range(1, 11)
PURPLE, PINK, BROWN, NAVY, PLUM, BLACK, SKIN, GOLD, FOREST, CHOC = range(11, 21)
BASE = [
    (0, 0, 0),        # 0 transparent
    (255, 255, 255), (192, 192, 192), (128, 128, 128), (64, 64, 64), (224, 48, 48),
    (240, 128, 32), (240, 224, 64), (64, 192, 64), (64, 208, 224), (48, 80, 224),
    (144, 64, 208), (240, 96, 176), (138, 90, 48), (32, 32, 96), (64, 24, 80),
    (0, 0, 0), (240, 192, 144), (208, 160, 32), (32, 96, 32), (96, 48, 24),
]
PALETTE = BASE + [tuple(v * 11 // 20 for v in c) for c in BASE[1:]]


def dark(c):
    """The darker shade of a base colour (used for outlines)."""
    return c + 20 if 0 < c <= 20 else c


# ---------------------------------------------------------------- a 3x5 pixel font

FONT = {
    '0': ['###', '#.#', '#.#', '#.#', '###'], '1': ['.#.', '##.', '.#.', '.#.', '###'],
    '2': ['###', '..#', '###', '#..', '###'], '3': ['###', '..#', '.##', '..#', '###'],
    '4': ['#.#', '#.#', '###', '..#', '..#'], '5': ['###', '#..', '###', '..#', '###'],
    '6': ['###', '#..', '###', '#.#', '###'], '7': ['###', '..#', '.#.', '.#.', '.#.'],
    '8': ['###', '#.#', '###', '#.#', '###'], '9': ['###', '#.#', '###', '..#', '###'],
    'A': ['.#.', '#.#', '###', '#.#', '#.#'], 'B': ['##.', '#.#', '##.', '#.#', '##.'],
    'C': ['.##', '#..', '#..', '#..', '.##'], 'D': ['##.', '#.#', '#.#', '#.#', '##.'],
    'J': ['..#', '..#', '..#', '#.#', '.#.'], 'M': ['#.#', '###', '###', '#.#', '#.#'],
    'P': ['##.', '#.#', '##.', '#..', '#..'], 'R': ['##.', '#.#', '##.', '#.#', '#.#'],
    'S': ['.##', '#..', '.#.', '..#', '##.'], 'T': ['###', '.#.', '.#.', '.#.', '.#.'],
    'Y': ['#.#', '#.#', '.#.', '.#.', '.#.'], '$': ['.##', '##.', '.#.', '.##', '##.'],
    '!': ['.#.', '.#.', '.#.', '...', '.#.'], '?': ['##.', '..#', '.#.', '...', '.#.'],
    '+': ['...', '.#.', '###', '.#.', '...'], '*': ['#.#', '.#.', '###', '.#.', '#.#'],
}

ICONS = {   # small symbols, any size
    'up': ['..#..', '.###.', '#####', '..#..', '..#..'],
    'down': ['..#..', '..#..', '#####', '.###.', '..#..'],
    'left': ['...#', '..##', '.###', '####', '.###', '..##', '...#'],
    'right': ['#...', '##..', '###.', '####', '###.', '##..', '#...'],
    'check': ['.......#', '......##', '#....##.', '##..##..', '.####...', '..##....'],
    'cross': ['##....##', '.##..##.', '..####..', '...##...', '..####..', '.##..##.', '##....##'],
    'lock': ['..####..', '.#....#.', '.#....#.', '########', '########', '###..###', '########',
             '########'],
    'arrow': ['#######', '.#####.', '..###..', '...#...'],
}


def text_width(text, scale):
    return sum(len(FONT[ch][0]) + 1 for ch in text) * scale - scale if text else 0


# ---------------------------------------------------------------- drawing

def draw(spec):
    """Returns (width, height, indexes) for an image spec."""
    shape, w, h = spec[0], spec[1], spec[2]
    px = [0] * (w * h)

    def put(x, y, c):
        if 0 <= x < w and 0 <= y < h:
            px[y * w + x] = c

    def rect(x0, y0, x1, y1, c):
        for y in range(max(0, y0), min(h, y1)):
            for x in range(max(0, x0), min(w, x1)):
                px[y * w + x] = c

    def oval(x0, y0, x1, y1, c, outline=None):
        cx, cy, rx, ry = (x0 + x1 - 1) / 2.0, (y0 + y1 - 1) / 2.0, (x1 - x0) / 2.0, (y1 - y0) / 2.0
        for y in range(y0, y1):
            for x in range(x0, x1):
                d = ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2
                if d <= 1.0:
                    put(x, y, c if outline is None or d < 0.55 else outline)

    def bitmap(rows, x0, y0, c, scale=1):
        for j, row in enumerate(rows):
            for i, ch in enumerate(row):
                if ch == '#':
                    rect(x0 + i * scale, y0 + j * scale, x0 + (i + 1) * scale, y0 + (j + 1) * scale, c)

    def text(s, c, scale):
        x = (w - text_width(s, scale)) // 2
        y = (h - 5 * scale) // 2
        for ch in s:
            bitmap(FONT[ch], x, y, c, scale)
            x += (len(FONT[ch][0]) + 1) * scale

    if shape == 'flat':
        rect(0, 0, w, h, spec[3])
    elif shape == 'box':
        rect(0, 0, w, h, dark(spec[3]))
        rect(1, 1, w - 1, h - 1, spec[3])
    elif shape == 'oval':
        oval(0, 0, w, h, spec[3], dark(spec[3]) if min(w, h) >= 6 else None)
    elif shape == 'ring':
        oval(0, 0, w, h, spec[3])
        oval(3, 2, w - 3, h - 2, 0)
    elif shape == 'diamond':
        for y in range(h):
            half = (min(y, h - 1 - y) + 1) * w // h
            rect(w // 2 - half, y, w // 2 + half, y + 1, spec[3])
    elif shape == 'person':
        col, pose = spec[3], spec[4]
        head = max(3, h // 4)
        oval((w - head) // 2, 0, (w - head) // 2 + head, head, SKIN)
        body_w = max(2, w // 2)
        bx = (w - body_w) // 2
        legs = h * 3 // 5
        rect(bx, head, bx + body_w, legs, col)
        rect(bx, legs, bx + body_w // 2 - (body_w > 3), h, dark(col))
        rect(bx + body_w - body_w // 2 + (body_w > 3), legs, bx + body_w, h, dark(col))
        arm_top = head + (0 if pose == 1 else 1)
        if pose == 1:     # arms up
            rect(bx - 1, 0, bx, head + 2, SKIN)
            rect(bx + body_w, 0, bx + body_w + 1, head + 2, SKIN)
        elif pose == 2:   # arms out
            rect(0, arm_top, bx, arm_top + 1, SKIN)
            rect(bx + body_w, arm_top, w, arm_top + 1, SKIN)
        else:             # arms down
            rect(bx - 1, arm_top, bx, legs, SKIN)
            rect(bx + body_w, arm_top, bx + body_w + 1, legs, SKIN)
    elif shape == 'text':     # ('text', w, h, ink, background (0: none), text, scale)
        if spec[4]:
            rect(0, 0, w, h, dark(spec[4]))
            rect(1, 1, w - 1, h - 1, spec[4])
        text(spec[5], spec[3], spec[6])
    elif shape == 'icon':     # ('icon', w, h, colour, name)
        rows = ICONS[spec[4]]
        bitmap(rows, (w - len(rows[0])) // 2, (h - len(rows)) // 2, spec[3])
    elif shape == 'noise':    # TV static for the video screen
        seed = 12345
        for i in range(w * h):
            seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF
            px[i] = (WHITE, LIGHT, GREY, DARK)[seed >> 16 & 3]
    elif shape == 'machine':  # the bonus game: a wheel centred at (84, 74) on a panel
        rect(0, 0, w, h, dark(NAVY))
        rect(2, 2, w - 2, h - 2, NAVY)
        oval(84 - 62, 74 - 62, 84 + 62, 74 + 62, dark(PURPLE))
        oval(84 - 58, 74 - 58, 84 + 58, 74 + 58, PURPLE)
        oval(84 - 20, 74 - 20, 84 + 20, 74 + 20, PLUM)
        rect(4, 8, 26, 18, DARK)
    else:
        raise ValueError('unknown image shape %r' % (spec,))
    return w, h, px


# ---------------------------------------------------------------- images 0-4 (PNG)

PNG_IMAGES = {
    0: ('flat', 8, 8, GREY),
    1: ('flat', 8, 8, GREY),
    2: ('box', 16, 16, PURPLE),
    3: ('text', 120, 48, WHITE, PURPLE, 'PARTY', 4),   # the intro splash, centred on white
    4: ('flat', 8, 8, GREY),
}

# ---------------------------------------------------------------- sprite helpers

LAYER_X = 40


def frame(parts, boxes=(), dur=200):
    return dict(dur=dur, parts=list(parts), boxes=list(boxes))


def sprite(w, h, ox, oy, frames):
    return dict(fmt=0, w=w, h=h, ox=ox, oy=oy, frames=frames)


def single(w, h, ox, oy, parts, boxes=()):
    return dict(fmt=1, w=w, h=h, ox=ox, oy=oy, frames=[frame(parts, boxes)])


def piece(x, y, images, boxes=(), fmt=0, dur=300):
    """A club-view piece whose frames show one image each at screen point (x, y) of the club.
    Its origin is minus that point, so (origin, width, height) give its box on the screen, and
    its boxes are relative to (x, y)."""
    w, h = images[0][1], images[0][2]
    boxes = [(0, bx, by, bw, bh) for bx, by, bw, bh in boxes]
    if fmt == 1:
        return single(w, h, LAYER_X - x, -y, [(0, 0, images[0])], boxes)
    return sprite(w, h, LAYER_X - x, -y, [frame([(0, 0, img)], boxes, dur) for img in images])


def pair(x, y, gap, images, dur=300):
    """Two copies of each image, at (x, y) and gap pixels to the right (speakers, columns)."""
    w, h = images[0][1], images[0][2]
    return sprite(w + gap, h, LAYER_X - x, -y,
                  [frame([(0, 0, img), (gap, 0, img)], dur=dur) for img in images])


def standing(images, dur=300, boxes=()):
    """Someone drawn standing on a point: the origin is at the feet."""
    w, h = images[0][1], images[0][2]
    return sprite(w, h, w // 2, h, [frame([(0, 0, img)], boxes, dur) for img in images])


def person(col, pose, w=10, h=20):
    return ('person', w, h, col, pose)


# ---------------------------------------------------------------- sprites

SPRITES = {}

# dancers: type 0 and 1 are plain guests, 2-7 the fans of DJ 29, 30, 32, 31, 33, 34.
# Dancing (dancerSprites) and cheering (cheeringDancerSprites) take 600 ms a cycle at 100 bpm; Party rescales
# them to the DJ's tempo.
DANCER_COLOURS = [LIGHT, GREY, YELLOW, CYAN, GREEN, ORANGE, PURPLE, PINK]
for i, sid in enumerate([45, 40, 79, 84, 67, 73, 90, 51]):
    SPRITES[sid] = standing([person(DANCER_COLOURS[i], 2), person(DANCER_COLOURS[i], 0)])
for i, sid in enumerate([47, 42, 81, 87, 70, 76, 92, 54]):
    SPRITES[sid] = standing([person(DANCER_COLOURS[i], 1), person(DANCER_COLOURS[i], 2)])
# theme-night dancers (cell states 9-12) and their cheering forms
for sid, col in ((101, GOLD), (95, RED), (157, CYAN), (57, WHITE)):
    SPRITES[sid] = standing([person(col, 2), person(col, 0)])
for sid, col in ((105, GOLD), (98, RED)):
    SPRITES[sid] = standing([person(col, 1), person(col, 2)])
# troublemakers: in a dancer cell, and leaving (played once)
SPRITES[265] = standing([person(dark(RED), 0), person(dark(RED), 2)])
SPRITES[267] = standing([person(dark(RED), 1), person(GREY, 0), person(DARK, 0), person(DARK, 0, 6, 10)], 250)
# podium dancer (slot 13), normal and alarmed; the star dancer (unit 35) there, normal and alarmed
SPRITES[60] = standing([person(PINK, 1), person(PINK, 2)])
SPRITES[64] = standing([person(RED, 1), person(RED, 0)])
SPRITES[62] = standing([person(GOLD, 1), person(GOLD, 2)])
SPRITES[66] = standing([person(RED, 1), person(GOLD, 0)])
# what the bouncer holds while throwing someone out
SPRITES[24] = standing([person(dark(RED), 1, 8, 14), person(dark(RED), 2, 8, 14)])

# the DJs (slot 11) behind the booth, normal and alarmed; index = unit - 29
DJ_SPRITES = [124, 129, 117, 135, 141, 111]
DJ_ALARMED = [126, 132, 121, 138, 144, 114]
DJ_COLOURS = [YELLOW, CYAN, ORANGE, GREEN, PURPLE, PINK]
for sid, alarmed, col in zip(DJ_SPRITES, DJ_ALARMED, DJ_COLOURS):
    SPRITES[sid] = piece(80, 22, [person(col, 1, 16, 24), person(col, 2, 16, 24)], dur=250)
    SPRITES[alarmed] = piece(80, 22, [person(RED, 1, 16, 24), person(col, 0, 16, 24)], dur=150)

# the bouncer (slot 12): normal, throwing someone out (box 0: its hand), alarmed
for sid, col, poses in ((26, NAVY, (0, 2)), (28, NAVY, (1, 2)), (30, RED, (2, 0))):
    SPRITES[sid] = piece(148, 96, [person(col, p, 12, 24) for p in poses], boxes=[(11, 10, 0, 0)])

# promotions next to the booth: 41 flyers, 42 radio advert, 43 a friend's visit
SPRITES[516] = piece(14, 28, [('text', 14, 18, DARK, YELLOW, '!', 2)], fmt=1)
SPRITES[23] = piece(136, 20, [('text', 22, 12, WHITE, ORANGE, 'AD', 1), ('text', 22, 12, YELLOW, RED, 'AD', 1)], dur=500)
SPRITES[19] = piece(124, 40, [person(PINK, 1, 12, 22), person(PINK, 2, 12, 22)], dur=400)

# markers
SPRITES[146] = sprite(8, 3, 4, 1, [frame([(0, 0, ('oval', 8, 3, YELLOW))]), frame([(0, 0, ('oval', 8, 3, WHITE))])])
SPRITES[154] = sprite(7, 4, 3, 9, [frame([(0, 0, ('icon', 7, 4, YELLOW, 'arrow'))], dur=300),
                                     frame([(0, 2, ('icon', 7, 4, YELLOW, 'arrow'))], dur=300)])
SPRITES[153] = sprite(8, 8, 4, 4, [frame([(0, 0, ('box', 8, 8, GREY))])])
SPRITES[227] = sprite(7, 7, 3, 3, [frame([(0, 0, ('oval', 7, 7, YELLOW))], dur=120),
                                   frame([(1, 1, ('oval', 5, 5, WHITE))], dur=120),
                                   frame([(2, 2, ('oval', 3, 3, YELLOW))], dur=120),
                                   frame([(1, 1, ('oval', 5, 5, WHITE))], dur=120)])
SPRITES[587] = single(6, 9, 3, 4, [(0, 0, ('text', 6, 9, WHITE, RED, '!', 1))])

# HUD: digits 0-9 (box 0 width = advance), income level 0-3, morale bar frame and fill
SPRITES[226] = sprite(7, 10, 0, 0, [frame([(0, 0, ('text', 6, 10, WHITE, 0, str(d), 2))],
                                          [(0, 0, 0, 7, 10)], 100) for d in range(10)])
SPRITES[162] = sprite(10, 9, 0, 4, [frame([(0, 0, ('box', 10, 9, c))], dur=100) for c in (RED, ORANGE, YELLOW, GREEN)])
SPRITES[565] = single(50, 7, 0, 3, [(0, 0, ('box', 50, 7, DARK))])
SPRITES[566] = single(50, 7, 0, 3, [(0, 0, ('box', 50, 7, GREEN))])

# the action bar in the club: normal and selected
for sid, label, col in ((180, '$', GOLD), (165, 'DJ', PURPLE), (183, 'ST', BLUE), (168, 'AD', ORANGE),
                        (174, '*', PINK), (177, '?', GREEN), (171, 'M', CYAN)):
    SPRITES[sid] = sprite(24, 24, 0, 0, [frame([(0, 0, ('text', 24, 24, col, DARK, label, 2))]),
                                         frame([(0, 0, ('text', 24, 24, WHITE, col, label, 2))])])

# the three clubs on the club screen (drawn centred)
for sid, label, col in ((32, 'B', PLUM), (34, 'C', BLUE), (36, 'P', BROWN)):
    SPRITES[sid] = sprite(64, 44, 32, 22, [frame([(0, 0, ('text', 64, 44, WHITE, col, label, 4))], dur=500),
                                           frame([(0, 0, ('text', 64, 44, YELLOW, col, label, 4))], dur=500)])

# bonus game pieces: penalty, multiplier, points; frame 0 waits, 1-3 are the hit
for sid, col in ((203, RED), (209, BLUE), (215, GOLD)):
    SPRITES[sid] = sprite(12, 12, 6, 6, [frame([(0, 0, ('oval', 12, 12, col))], dur=100),
                                         frame([(1, 1, ('oval', 10, 10, WHITE))], dur=100),
                                         frame([(2, 2, ('oval', 8, 8, col))], dur=100),
                                         frame([(4, 4, ('oval', 4, 4, WHITE))], dur=100)])

# ---- the club view, by slot
# lights (slot 0, units 0-2): a rail under the ceiling; each box is a lamp
for sid, lamps in ((579, 4), (581, 6), (583, 8)):
    SPRITES[sid] = piece(20, 4, [('flat', 136, 4, DARK)], fmt=1,
                         boxes=[(8 + i * 120 // (lamps - 1), 6, 0, 0) for i in range(lamps)])
# video (slot 1) uses the booth's box 0 as its screen; the booth differs by club (1, 2, 0)
for sid, col in ((557, BLUE), (560, GOLD), (563, BROWN)):
    SPRITES[sid] = piece(52, 44, [('box', 72, 26, col)], fmt=1, boxes=[(10, -30, 52, 24)])
# effects (slot 2): smoke, bubble machine (box 0: where the bubbles fly), mirror ball
# (box 0: the ball, box 1: where it hangs from)
SPRITES[194] = piece(40, 190, [('oval', 96, 12, LIGHT), ('oval', 96, 10, WHITE), ('oval', 96, 12, GREY)])
SPRITES[570] = piece(80, 50, [('box', 16, 8, CYAN)], fmt=1, boxes=[(-40, 10, 96, 60)])
SPRITES[574] = piece(82, 30, [('oval', 12, 12, LIGHT)], fmt=1, boxes=[(6, 6, 0, 0), (6, -30, 0, 0)])
# spotlights (slot 3): the rig; box 2 is where the beams start, boxes 0 and 1 sparkle
SPRITES[108] = piece(68, 0, [('box', 40, 8, DARK)], boxes=[(-40, 6, 0, 0), (80, 6, 0, 0), (20, 8, 0, 0)])
# light ring (slot 3 from unit 10): the glow on the floor and the points that turn
SPRITES[256] = piece(24, 208, [('ring', 128, 14, PURPLE), ('ring', 128, 14, PINK)], dur=400)
SPRITES[585] = single(0, 0, 0, 0, [], [(0, int(48 * math.cos(a * math.pi / 6)), int(48 * math.sin(a * math.pi / 6)), 0, 0)
                                       for a in range(12)])
# laser globe (slot 3, unit 11): box 0 the globe's centre, box 1 where the beams start
SPRITES[189] = sprite(16, 16, 8, 8, [frame([(0, 0, ('oval', 16, 16, CYAN))], [(0, 8, 8, 0, 0), (0, 8, 16, 0, 0)], 300),
                                     frame([(0, 0, ('oval', 16, 16, BLUE))], [(0, 8, 8, 0, 0), (0, 8, 16, 0, 0)], 300)])
SPRITES[187] = sprite(6, 6, 3, 3, [frame([(0, 0, ('oval', 6, 6, YELLOW))], [(0, 3, 3, 0, 0), (0, 3, 6, 0, 0)], 150),
                                   frame([(0, 0, ('oval', 6, 6, WHITE))], [(0, 3, 3, 0, 0), (0, 3, 6, 0, 0)], 150)])
# speakers (slot 7, units 16-19), each on both sides; bigger units add more boxes
for sid, (w, h) in ((234, (10, 16)), (238, (12, 20)), (243, (14, 24)), (249, (16, 28))):
    SPRITES[sid] = pair(4, 96 - h, 168 - w, [('box', w, h, DARK), ('box', w, h, GREY)], dur=250)
for sid, y in ((239, 56), (244, 46), (250, 36)):
    SPRITES[sid] = pair(6, y, 156, [('box', 10, 8, DARK), ('box', 10, 8, CYAN)], dur=250)
for sid in (245, 251):
    SPRITES[sid] = pair(2, 98, 156, [('box', 16, 12, DARK), ('box', 16, 12, GREY)], dur=250)
SPRITES[253] = pair(22, 16, 122, [('box', 10, 30, DARK), ('box', 10, 30, BLUE)], dur=250)
# the podium for slot 13 (box 0: where its dancer stands) and the other decoration, by club
for sid, col in ((589, BLUE), (591, GOLD), (593, BROWN)):
    SPRITES[sid] = piece(14, 124, [('box', 22, 14, col)], fmt=1, boxes=[(11, 0, 0, 0)])
for sid, col in ((519, BLUE), (522, GOLD), (525, PLUM)):
    SPRITES[sid] = piece(0, 0, [('flat', 176, 4, col)], fmt=1, boxes=[(20, 4, 0, 0), (156, 4, 0, 0)])
for sid, x, col in ((531, 20, CYAN), (533, 146, CYAN), (535, 100, BLUE)):
    SPRITES[sid] = piece(x, 28, [('box', 10, 14, col)], fmt=1, boxes=[(5, 0, 0, 0)])
for sid, x in ((537, 8), (539, 160)):
    SPRITES[sid] = piece(x, 40, [('box', 8, 56, GOLD)], fmt=1, boxes=[(4, 0, 0, 0)])
SPRITES[541] = piece(150, 118, [('box', 22, 36, dark(GOLD))], fmt=1, boxes=[(11, 36, 0, 0)])
SPRITES[543] = piece(158, 110, [('oval', 6, 6, YELLOW)], fmt=1, boxes=[(3, 3, 0, 0)])
SPRITES[544] = piece(152, 120, [('box', 18, 34, BROWN)], fmt=1, boxes=[(9, 34, 0, 0)])
SPRITES[547] = piece(2, 112, [('box', 18, 28, CHOC)], fmt=1, boxes=[(9, 0, 0, 0)])
SPRITES[551] = piece(4, 104, [('box', 14, 8, GREY)], fmt=1, boxes=[(7, 0, 0, 0)])
SPRITES[553] = piece(0, 60, [('flat', 176, 6, PLUM)], fmt=1, boxes=[(88, 0, 0, 0)])
SPRITES[529] = piece(30, 40, [('oval', 8, 8, LIGHT)], fmt=1, boxes=[(4, 4, 0, 0)])
SPRITES[576] = piece(87, 0, [('flat', 2, 24, GREY)], fmt=1, boxes=[(1, 24, 0, 0)])
# the entrance; boxes 0 and 1 are where guests queue when the club is full
for sid, col in ((594, BLUE), (595, GOLD), (596, BROWN)):
    SPRITES[sid] = piece(152, 150, [('box', 20, 32, col)], fmt=1, boxes=[(8, 50, 0, 0), (-4, 60, 0, 0)])

# the club layout: box i is where dancer i stands (feet). Box 0 also sets originX (LAYER_X).
DANCER_SPOTS = [(80, 150), (100, 150), (60, 165), (120, 165), (80, 180), (100, 180), (40, 180),
                (140, 180), (60, 195), (120, 195)]
SPRITES[526] = single(0, 0, 0, 0, [], [(0, x - LAYER_X, y, 0, 0) for x, y in DANCER_SPOTS])
assert DANCER_SPOTS[0][0] == 2 * LAYER_X


# the intro logo: only its boxes are used. Both frames hold 69 points in the same order round a
# convex outline (a circle, then a square), which the intro's triangle list fills and morphs.
# A point (x, y) is plotted at ((x + 150) / 2, (y + 201) / 2) on the 176x208 screen.
def logo_frames():
    cx, cy, n = 26, 7, 69
    circle, square = [], []
    for i in range(n):
        a = 2 * math.pi * i / n
        circle.append((round(cx + 120 * math.cos(a)), round(cy + 120 * math.sin(a))))
        t = (i / float(n) + 0.125) % 1.0 * 4   # walk the square's edges, starting at a corner
        side, f = int(t), t - int(t)
        x, y = [(1, -1 + 2 * f), (1 - 2 * f, 1), (-1, 1 - 2 * f), (-1 + 2 * f, -1)][side]
        square.append((round(cx + 96 * x), round(cy + 96 * y)))
    return [frame([], [(0, x, y, 0, 0) for x, y in pts], 1000) for pts in (circle, square)]


SPRITES[258] = sprite(0, 0, 0, 0, logo_frames())

# ---------------------------------------------------------------- image references
# AnimatedSprite.getImage(id): resource id names a raw image (a free id chosen by the generator).

IMAGE_REFS = {}


def club_images(tiles, floors, left, right, corners, hue, floor_shades):
    for i, rid in enumerate(tiles):          # the lit dance-floor tiles, dark to bright
        IMAGE_REFS[rid] = ('diamond', 16, 8, [DARK, dark(hue), hue, PINK, WHITE][i])
    for i, rid in enumerate(floors):         # the floor, dark at the edges to light in the middle
        IMAGE_REFS[rid] = ('diamond', 16, 8, floor_shades[i % len(floor_shades)])
    for i, rid in enumerate(left):           # the walls
        IMAGE_REFS[rid] = ('box', 8, 11, [dark(hue), dark(hue), hue, hue, LIGHT][i])
    for i, rid in enumerate(right):
        IMAGE_REFS[rid] = ('box', 8, 11, [dark(PLUM), dark(PLUM), PLUM, PLUM, LIGHT][i])
    for i, rid in enumerate(corners):
        IMAGE_REFS[rid] = ('box', 8, 11, [GREY, LIGHT, GREY, LIGHT][i])


# club 1 (City Disco), club 2 (Palace Club), club 0 (Basement Club); 315 is every club's last tile
club_images([279, 281, 283, 285, 287], [289, 291, 293, 295, 297, 299, 301, 303, 305],
            [317, 319, 321, 323, 325], [327, 329, 331, 333, 335], [307, 311, 309, 313], BLUE,
            [dark(NAVY), NAVY, dark(BLUE), BLUE])
club_images([336, 337, 338, 339, 340], [342, 344, 346, 348, 350, 352, 354, 356, 358],
            [368, 370, 372, 374, 376], [378, 380, 382, 384, 386], [360, 364, 362, 366], GOLD,
            [dark(CHOC), CHOC, dark(GOLD), GOLD])
club_images([387, 388, 389, 390, 391], [393, 405, 407, 409, 411, 413, 415, 417, 419, 395, 397, 399, 401, 403],
            [429, 431, 433, 435, 437], [439, 441, 443, 445, 447], [421, 425, 423, 427], PURPLE,
            [BLACK, dark(CHOC), CHOC, dark(BROWN), BROWN, dark(PLUM), PLUM])
IMAGE_REFS[315] = ('diamond', 16, 8, DARK)

IMAGE_REFS.update({
    269: ('flat', 3, 3, RED),              # confetti (unit 38)
    271: ('flat', 3, 3, YELLOW),
    273: ('flat', 3, 3, CYAN),
    275: ('icon', 8, 8, YELLOW, 'left'),   # arrows: more clubs / menu entries to the left, right
    277: ('icon', 8, 8, YELLOW, 'right'),
    449: ('flat', 8, 13, NAVY),            # HUD strip tile; its height is the HUD height
    451: ('icon', 5, 5, RED, 'down'),      # income falling
    453: ('icon', 5, 5, GREEN, 'up'),      # income rising
    466: ('box', 6, 4, GREY),              # shop rows: upgrade level pips, empty and filled
    468: ('box', 6, 4, YELLOW),
    470: ('box', 16, 16, PLUM),            # menu background: floor tile
    472: ('flat', 16, 48, NAVY),           # menu background: top strip
    474: ('icon', 12, 12, YELLOW, 'right'),  # menu background: sliding arrow
    476: ('oval', 6, 6, CYAN),             # bubbles (unit 7)
    478: ('oval', 4, 4, WHITE),
    480: ('box', 32, 12, PURPLE),          # the band along the walls
    482: ('box', 32, 12, PINK),
    484: ('icon', 8, 8, GREEN, 'check'),   # list: owned
    486: ('oval', 6, 6, YELLOW),           # list: row bullet
    488: ('icon', 8, 8, GOLD, 'lock'),     # list: locked
    490: ('icon', 8, 8, RED, 'cross'),     # list: can't afford
    492: ('machine', 168, 148),            # the bonus game wheel, centred at (84, 74)
    494: ('text', 9, 9, DARK, GOLD, '$', 1),   # funds
    496: ('icon', 7, 5, WHITE, 'down'),    # list / free look: more below
    498: ('icon', 6, 9, WHITE, 'left'),    # narrow screens: arrows
    500: ('icon', 6, 9, WHITE, 'right'),
    502: ('icon', 7, 5, WHITE, 'up'),      # list / free look: more above; its height sets the list spacing
    504: ('text', 9, 9, WHITE, PINK, '+', 1),  # morale
    506: ('noise', 80, 30),                # video static
    508: ('box', 8, 8, RED),               # the video screen's blocks
    510: ('box', 8, 8, YELLOW),
    512: ('box', 8, 8, GREEN),
    514: ('box', 8, 8, CYAN),
})
