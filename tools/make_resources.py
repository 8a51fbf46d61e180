#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the layouts RaceCanvas reads.

The art and sound are blank placeholders: every image is a dark box with a grey outline,
every sound clip is silence. The data files (data1 .. data4) hold plain but playable values.
Run from anywhere: python3 tools/make_resources.py
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
CANVAS = os.path.join(ROOT, 'src', 'main', 'java', 'RaceCanvas.java')


# ---------------------------------------------------------------- PNG placeholders

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, depth, level):
    """An opaque grey-scale box: dark inside, a one pixel grey outline. Returns it less its IEND, and IEND."""
    edge = 1 if depth == 1 else (1 << depth) * 2 // 3
    per_byte = 8 // depth
    rows = []
    for y in range(h):
        px = [edge if x in (0, w - 1) or y in (0, h - 1) else 0 for x in range(w)] + [0] * per_byte
        packed = bytearray()
        for i in range(0, w, per_byte):
            b = 0
            for v in px[i:i + per_byte]:
                b = (b << depth) | v
            packed.append(b)
        rows.append(b'\0' + bytes(packed))
    head = struct.pack('>IIBBBBB', w, h, depth, 0, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head)
            + chunk(b'IDAT', zlib.compress(b''.join(rows), level)), chunk(b'IEND', b''))


def placeholder(w, h, size=None, grow=False):
    """A PNG of exactly size bytes (padded with an ancillary chunk); without size, the plain PNG."""
    for extra in range(0, 40 if grow else 1):
        for depth in (2, 1, 4, 8):
            for level in (9, 6, 1, 0):
                body, end = png(w + extra, h, depth, level)
                if size is None:
                    return body + end
                gap = size - len(body) - len(end)
                if gap == 0:
                    return body + end
                if gap >= 12:
                    return body + chunk(b'paDd', bytes(gap - 12)) + end
    raise ValueError('no placeholder of %dx%d fits %s bytes' % (w, h, size))


def image_offsets():
    src = open(CANVAS).read()
    table = re.search(r'int\[\]\[\] offsets=\{(.*?)\};', src, re.S).group(1)
    return [[int(v) for v in row.split(',')] for row in re.findall(r'\{([^{}]*)\}', table)]


# player car 40x24 near, 28x17 one step away, then smaller; traffic 36x24 near
CAR = [(40, 24), (28, 17), (20, 12), (14, 8), (10, 6)]
TRAFFIC = [(36, 24), (26, 17), (18, 12), (12, 8), (8, 5)]


def pack_sizes():
    """Image sizes per pack, in the order RaceCanvas loads them."""
    p0 = []
    for t in range(3):                       # bigImages[3][5][2]: levels 0,1 two frames, 2..4 one
        p0 += [TRAFFIC[0]] * 2 + [TRAFFIC[1]] * 2 + TRAFFIC[2:]
    p0 += [(12, 12)] * 4                     # effectFrames
    p0 += [(8, 8)] * 8                       # flagImages
    p0 += [(8, 16 - 3 * j) for i in range(4) for j in range(5)]          # arrowImages (scenery)
    p0 += [(16 - 3 * j, 16 - 3 * j) for i in range(5) for j in range(4)]  # digitImages (pickups)
    p0 += [(5, 7)] * 90 + [(11, 13)] * 26    # fontImages: two small sets, one large
    p0 += [(12, 8)] * 3                      # arrowImages2 (soft key marks)
    for d in range(2):                       # carImageSets[2][3][2] (traffic shadows)
        p0 += [(TRAFFIC[0][0], 6)] * 2 + [(TRAFFIC[1][0], 4)] * 2 + [(TRAFFIC[2][0], 3)]
    p0 += [(10, 10)] * 8                     # carImages2 (smoke)
    p0 += [(6, 6)] * 7                       # explosionImages (speed gauge bars)
    p1 = [(16, 12)] * 2 + [(110, 60)] * 2 + [(30, 10)] * 29              # digitFrames
    p2 = [CAR[0]] * 6 + [CAR[1]] * 3 + CAR[2:] + [CAR[1]] * 3 + CAR[2:]    # cars, rows 0..5
    p2 += [(CAR[0][0], 8)] * 6 + [(CAR[1][0], 6)] * 3 + [(CAR[2][0], 4)]   # shadows, rows 6..9
    p2 += [(CAR[1][0], 6)] * 3 + [(CAR[2][0], 4)]
    p3 = [(176, 50), (176, 20), (40, 30), (40, 30), (40, 30)]            # cockpit
    p4 = [(176, 40), (176, 30)] * 4 + [(14, 20)] * 2                      # sky layers, countdown lights
    p5 = [(176, 17), (176, 100), (168, 60), (168, 60), (160, 14), (110, 12)]  # intro
    p6 = [(176, 208), (110, 60), (110, 60), (8, 16)] + [(60, 14)] * 23    # menus
    p7 = [(120, 80), (120, 10), (120, 8)]                                 # loading frame
    return [p0, p1, p2, p3, p4, p5, p6, p7]


def write_packs():
    for p, (offsets, sizes) in enumerate(zip(image_offsets(), pack_sizes())):
        assert len(sizes) == len(offsets) - 1, (p, len(sizes))
        data = bytearray(b'\0')
        for i, (w, h) in enumerate(sizes):
            slot = offsets[i + 1] - offsets[i]
            if slot:                          # the empty slot of pack 4 stays empty (no image)
                data += placeholder(w, h, slot, grow=(p, i) not in MEASURED)
        assert len(data) == offsets[-1] + 1
        save('image%d' % p, data)
    save('logo.png', placeholder(118, 38))


# images whose size the code measures or matches with a collision box keep their size exactly
MEASURED = {(7, 0), (5, 4)} | {(2, i) for i in range(32)} | {(0, i) for i in range(21)} \
    | {(0, 53 + i) for i in range(20)}


# ---------------------------------------------------------------- tables

def shorts(table):
    """readShortTable: row count, then per row its length and little-endian shorts."""
    out = bytearray([len(table)])
    for row in table:
        out.append(len(row))
        for v in row:
            out += struct.pack('<h', v)
    return out


def bytes2(table):
    out = bytearray([len(table)])
    for row in table:
        out.append(len(row))
        out += struct.pack('%db' % len(row), *row)
    return out


def bytes3(table):
    out = bytearray([len(table)])
    for rows in table:
        out += bytes2(rows)
    return out


def ints3(table):
    out = bytearray([len(table)])
    for rows in table:
        out.append(len(rows))
        for row in rows:
            out.append(len(row))
            for v in row:
                out += struct.pack('<i', v)
    return out


def strings(groups):
    """parseStrings: group count, line count, then per line its length and UTF-16 chars, high byte first."""
    out = bytearray([len(groups)])
    for lines in groups:
        out.append(len(lines))
        for line in lines:
            out.append(len(line))
            out += line.encode('utf-16-be')
    return out


def fixed(data, size, what):
    assert len(data) <= size, '%s: %d bytes, room for %d' % (what, len(data), size)
    return data + bytes(size - len(data))


# ---------------------------------------------------------------- data2: texts

HELP = [
    ['driving', 'up: speed up', 'down: brake, hold: hard', 'left/right: drift', 'hold left/right to drift', 'hard', '1: cockpit view',
     'left soft key: pause'],
    ['pickups', 'speed: higher top speed', 'turbo: top speed at once', 'oil: slows you down', 'rock: halves your speed',
     'clock: more mission time'],
    ['career', 'win missions for cash.', 'a mission opens the', 'next one and its', 'competition mode.',
     'key 3 in the track menu', 'tunes your car.'],
]
ABOUT = [['race18', 'presented by:orbit']]


def write_data2(missions):
    segments = [strings(HELP), strings(ABOUT), strings([m['text'] for m in missions])]
    bounds = [0, 896, 1043, 2411]
    data = bytearray(b'\0')
    for i, seg in enumerate(segments):
        data += fixed(seg, bounds[i + 1] - bounds[i], 'data2 segment %d' % i)
    save('data2', data)


# ---------------------------------------------------------------- data1: tracks, tutorial, missions

TUTORIAL = [
    ['hold up to speed up.'], ['press left to drift.'], ['press right to drift.'],
    ['let go of up, press', 'down to brake.'], ['press 1: cockpit view.'], ['press 1: back view.'],
    ['take the speed pickup.'], ['top speed is up.', 'press 5.'],
    ['take the turbo pickup.'], ['top speed at once.', 'press 5.'],
    ['drive into the oil.'], ['oil slows you.', 'press 5.'],
    ['drive into the rock.'], ['a rock halves speed.', 'press 5.'],
    ['take the clock.'], ['it adds mission time.', 'press 5.'],
    ['drive through the gate.'], ['missions count gates.', 'press 5.'],
    ['or race a rival.', 'press 5.'], ['or beat a clock.', 'press 5.'],
    ['win cash, tune the car.', 'press 5.'],
]

NONE = []


def stage(goal, timer=NONE, rival=NONE, gates=NONE):
    return {'goal': goal, 'rows': [timer, rival, gates]}


def clock(target, seconds):
    return stage(['reach %d in %ds!' % (target, seconds)], timer=[target, 0, seconds * 10])


def rival(start, target):
    return stage(['reach %d before the rival!' % target], rival=[start, target])


def gates(first, count, needed):
    # [missed, misses allowed, hit, needed, gates up to this stage's end]
    return stage(['hit %d of %d gates!' % (needed, count)], gates=[0, count - needed + 1, 0, needed, first + count])


def mission(n):
    """Mission n (1..17): its stages, gates and description; every kind of goal comes back often."""
    kind = (n - 1) % 3
    far = 60 + 4 * n
    if kind == 0:
        stages = [rival(0, far)]
        text = ['race the rival to %d.' % far]
    elif kind == 1:
        stages = [gates(0, 4, 3), clock(far + 40, far // 8 + 12)]
        text = ['hit gates, then beat', 'the clock.']
    else:
        stages = [gates(0, 3, 2), rival(far, far + 50)]
        text = ['hit gates, then race', 'the rival.']
    count = stages[0]['rows'][2][4] if kind else 0
    gate_list = [[20 + 20 * g, -1 if g % 2 == 0 else 1, 1] for g in range(count)]
    return {'stages': stages, 'gates': gate_list, 'text': ['mission %02d' % n] + text}


def track(n, m):
    """Block n of data1: track n's road (a gentle bend each way), pickups and mission m."""
    finish = 100 + 10 * n
    bend = 30 + 2 * n
    block = bytearray()
    block += shorts([[0, n % 6]])                                              # boundsB: road colour pair
    block += shorts([[0, n % 5]])                                              # colorMap: ground palette row
    block += shorts([[0, 5], [finish // 2, 10]])                               # barriers: scenery bits
    block += shorts([[0, 0], [bend, 1], [bend + 15, -1], [bend + 30, -1],
                     [bend + 45, 1], [finish, 0]])                             # checkpoints: bends, finish line
    block += shorts([[0, 0], [bend + 20, 4], [bend + 26, 0]])                  # bridges: left widening
    block += shorts([[0, 0], [bend + 50, 4], [bend + 56, 0]])                  # effectData: right widening
    block += shorts([[0, 0], [finish - 30, 1], [finish - 26, -1]])             # cornerSegments: raised band
    block += shorts([[0, 0], [bend + 5, 1], [bend + 11, 0]])                   # obstacles: edge stripes
    block += shorts([[n % 2], [10 + n % 4]])                                   # carSlots: sky, traffic
    block += shorts([[15 + 11 * k, 1 - 2 * (k % 2), 1, k] for k in range(5)])  # lapEvents: pickups
    block += shorts(m['gates'])                                                # bonusEvents: gates
    block += shorts([row for s in m['stages'] for row in s['rows']])           # obstacleData
    block += strings([s['goal'] for s in m['stages']])                         # labels
    return block


def tutorial():
    block = bytearray()
    block += shorts([[0, 0]]) + shorts([[0, 0]]) + shorts([[0, 5]])
    block += shorts([[0, 0], [1600, 0]])           # straight; the tutorial ends with its last help text
    block += shorts([[0, 0]]) * 4
    block += shorts([[0], [100]])                  # day, little traffic
    block += shorts([]) + shorts([])               # pickups and the gate come from addEvent
    block += shorts([[]] * (3 * len(TUTORIAL)))    # no goals: three empty rows per step
    block += strings(TUTORIAL)
    return block


def write_data1(missions):
    offsets = [0, 1295, 1615, 1948, 2358, 2615, 3059, 3464, 3850, 4148, 4782, 5193, 5520, 6010, 6332, 7043, 7524,
               7920, 8558]
    blocks = [tutorial()] + [track(n, missions[n - 1]) for n in range(1, 18)]
    data = bytearray(b'\0')
    for n, block in enumerate(blocks):
        data += fixed(block, offsets[n + 1] - offsets[n], 'data1 block %d' % n)
    save('data1', data)


# ---------------------------------------------------------------- data3: car tuning tables

def write_data3():
    sides = range(2)
    levels = range(10)
    data = bytearray()
    data += shorts([[260 + 10 * l + 20 * s for l in levels] for s in sides])           # top speed
    data += bytes3([[[3 + (l + 2 * (1 - s)) // 4, 4, 3] for l in levels] for s in sides])  # skid, release, hard-drift frames
    data += bytes2([[1] * 10 for s in sides])                                             # accelerate key frames
    data += ints3([[[120000 + 10000 * l + 8000 * s, 1, 10] for l in levels] for s in sides])  # acceleration curve
    data += ints3([[[(12 + l) << 15, 1] for l in levels] for s in sides])              # braking: -(a / b >> 15)
    data += bytes2([[2] * 10 for s in sides])                                             # hard-brake key frames
    assert len(data) == 618, len(data)
    save('data3', data)


# ---------------------------------------------------------------- data4: road geometry, boxes, prices

def write_data4():
    # perspective: screen y of depth z is -12 + 220 * 200 / (z + 200); a segment is 20 deep and its
    # nearest row 20 pixels high; the road is 80 pixels wide on each side at the bottom
    def y(z):
        return round(-12 + 220 * 200 / (z + 200))

    def depth(o, e):
        return 0 if e == 0 else 20 * e - o
    lane_edges = [[round(80 * 200 / (depth(o, e) + 200)) for e in range(16)] for o in range(20)]
    segment_size = [[y(depth(o, r)) - y(depth(o, r + 1)) for r in range(15)] for o in range(20)]
    assert segment_size[0][0] == 20 and min(min(r) for r in segment_size) > 0

    def box(w, h, lean):
        # width, height, x bottom-left, bottom-right, top-right, top-left, y bottom, top, slices
        m = w // 10
        return [[w, h, 1, w - 1, w - m, m, h - 2, 2, 3],               # straight: narrower at the top
                [w, h, m, w - 1, w - m, 1, h - 2, 2, 3],               # leaning left
                [w, h, m + lean, w - 1, w - m - lean, 1, h - 2, 2, 3],
                [w, h, 1, w - m, w - 1, m, h - 2, 2, 3],               # leaning right
                [w, h, 1, w - m - lean, w - 1, m + lean, h - 2, 2, 3]]
    car_boxes = [box(*CAR[0], 1), box(*CAR[0], 1), box(*CAR[1], 0), box(*CAR[1], 0)]
    traffic_boxes = [box(*TRAFFIC[0], 1)[:3] for t in range(3)]
    prices = [[100 * (l + 1) + 50 * k for l in range(10)] for k in range(4)]
    awards = [[500 + 100 * n for n in range(17)], [200 + 50 * n for n in range(17)]]
    data = bytearray()
    data += shorts(lane_edges) + bytes2(segment_size) + bytes3(car_boxes)
    data += shorts(prices) + shorts(awards) + bytes3(traffic_boxes)
    data += shorts([[0] * 14] * 3)                                         # startPositions
    assert len(data) == 1525, len(data)
    save('data4', data)


# ---------------------------------------------------------------- data5: sound

def write_data5():
    offsets = [0, 714, 8796, 15286, 19138, 21956, 29408, 34076, 43736]
    data = bytearray(b'\0')
    for a, b in zip(offsets, offsets[1:]):
        pcm = b'\x80' * (b - a - 44)           # 8-bit mono silence
        data += b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
        data += b'data' + struct.pack('<I', len(pcm)) + pcm
    save('data5', data)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    missions = [mission(n) for n in range(1, 18)]
    write_packs()
    write_data1(missions)
    write_data2(missions)
    write_data3()
    write_data4()
    write_data5()
