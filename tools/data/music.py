"""Resources 5 to 12: short standard MIDI files (format 0, 96 ticks per beat).

5 the intro jingle, 6 the menu loop, 7-12 the DJs' tracks (Party plays 7 for unit 29, 8 for 30,
10 for 31, 9 for 32, 11 for 33 and 12 for 34, at the tempo it moves the dancers to).
Each tune is a list of notes: (start beat, length in beats, channel, note, velocity);
channel 9 is the drum kit (36 kick, 38 snare, 42 closed hi-hat, 46 open hi-hat).
"""

import struct

TPQ = 96
KICK, SNARE, HAT, OPEN_HAT = 36, 38, 42, 46


def drums(bars, snare=True, offbeat_hat=True):
    notes = []
    for beat in range(bars * 4):
        notes.append((beat, 0.25, 9, KICK, 110))
        if snare and beat % 2 == 1:
            notes.append((beat, 0.25, 9, SNARE, 96))
        if offbeat_hat:
            notes.append((beat + 0.5, 0.25, 9, OPEN_HAT if beat % 4 == 3 else HAT, 70))
    return notes


def line(channel, start, notes, step, length=None, velocity=90):
    """Notes (None = rest) one every 'step' beats from 'start'."""
    out = []
    for i, n in enumerate(notes):
        if n is not None:
            out.append((start + i * step, length or step * 0.9, channel, n, velocity))
    return out


def loop(bars, bass, lead, lead_step=0.5, snare=True):
    notes = drums(bars, snare)
    for bar in range(bars):
        notes += line(1, bar * 4, bass[bar % len(bass)], 0.5, 0.45, 100)
    notes += line(2, 0, lead, lead_step, velocity=80)
    return notes


# programs: channel 1 bass, channel 2 lead
PROGRAMS = {1: 38, 2: 80}

A2, C3, D3, E3, F3, G3, A3 = 45, 48, 50, 52, 53, 55, 57
C4, D4, E4, F4, G4, A4, B4, C5, D5, E5, G5 = 60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 79


def octaves(root):
    return [root, root + 12] * 4


TUNES = {
    # intro jingle, played once
    5: (140, line(2, 0, [C4, E4, G4, C5, E5, G5], 0.25) + [(1.5, 2.0, 2, C5, 100), (1.5, 2.0, 2, E5, 90),
                                                         (1.5, 2.0, 1, C3, 100), (0, 0.25, 9, KICK, 110),
                                                         (1.5, 0.5, 9, 49, 100)]),
    # menu loop
    6: (118, loop(4, [octaves(A2), octaves(F3 - 12), octaves(C3), octaves(G3 - 12)],
                  [E4, None, A4, None, C5, None, B4, A4, F4, None, A4, None, C5, None, A4, F4,
                   E4, None, G4, None, C5, None, G4, E4, D4, None, G4, None, B4, None, D5, None])),
    # unit 29, 105 bpm: funk
    7: (105, loop(2, [[C3, None, C3, E3 - 12, None, G3 - 12, A3 - 12, A3 - 12],
                      [F3 - 12, None, F3 - 12, A3 - 12, None, C3, D3, C3]],
                  [G4, None, None, E4, G4, None, A4, G4, F4, None, None, D4, F4, None, G4, None])),
    # unit 30, 200 bpm: drum and bass
    8: (200, loop(4, [octaves(D3 - 12), octaves(D3 - 12), octaves(F3 - 12), octaves(C3 - 12)],
                  [D5, None, A4, None, F4, None, A4, None] * 2 + [F4, None, A4, None, C5, None, A4, None] * 2)),
    # unit 32, 95 bpm: slow jam
    9: (95, loop(2, [[E3, None, None, E3, G3, None, A3, None], [D3, None, None, D3, F3, None, G3, None]],
                 [B4, None, None, G4, A4, None, None, None, A4, None, None, F4, G4, None, None, None],
                 snare=True)),
    # unit 31, 120 bpm: house
    10: (120, loop(4, [octaves(F3 - 12), octaves(F3 - 12), octaves(D3 - 12), octaves(E3 - 12)],
                   [A4, C5, A4, F4, A4, C5, D5, C5] * 2 + [A4, B4, A4, E4, A4, B4, C5, B4] * 2)),
    # unit 33, 150 bpm: techno
    11: (150, loop(4, [octaves(A2)] * 3 + [octaves(G3 - 24)],
                   [A4, A4, E5, A4, A4, D5, A4, C5] * 4, lead_step=0.5)),
    # unit 34, 117 bpm: disco
    12: (117, loop(4, [octaves(C3), octaves(A2), octaves(F3 - 12), octaves(G3 - 12)],
                   [E5, None, C5, None, G4, None, C5, E5, D5, None, A4, None, F4, None, A4, D5,
                    C5, None, A4, None, F4, None, A4, C5, B4, None, G4, None, D5, None, B4, G4])),
}


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | n & 0x7F)
        n >>= 7
    return bytes(out)


def smf(bpm, notes):
    events = []   # (tick, order, bytes): note-offs sort before note-ons at the same tick
    for start, length, channel, note, velocity in notes:
        on = int(round(start * TPQ))
        off = max(on + 1, int(round((start + length) * TPQ)))
        events.append((on, 1, bytes([0x90 | channel, note, velocity])))
        events.append((off, 0, bytes([0x80 | channel, note, 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    track = bytearray(vlq(0) + b'\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:])
    for channel, program in sorted(PROGRAMS.items()):
        track += vlq(0) + bytes([0xC0 | channel, program])
    now = 0
    for tick, _, data in events:
        track += vlq(tick - now) + data
        now = tick
    track += vlq(0) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, TPQ)
            + b'MTrk' + struct.pack('>I', len(track)) + bytes(track))


def tunes():
    return dict((i, smf(bpm, notes)) for i, (bpm, notes) in TUNES.items())
