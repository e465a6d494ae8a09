#!/usr/bin/env python3
"""Writes the placeholder resource packs src/main/resources/RP<n>.rp.

Run from the repository root:  python3 tools/packs.py
Formats: the pack container, sprite tables and PNG palette rules as ResourcePack reads them, the
sine table as FixedMath reads it and the level stream as LevelLoader reads it; animation sets
and the string table are this project's own, read by BaseCanvas.
The output is deterministic (same bytes on every run).
"""
import math
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Strings (pack 1, entry 0). Index = string id. Printable ASCII only, short words.
STRINGS = [""] * 65
STRINGS[0:9] = ["Resume", "Restart level", "Quit to menu", "Options", "Paused",
                "About", "Help", "Exit", "Options"]
STRINGS[11] = ("Tilt the world with Left and Right to roll, jump with Fire, "
               "collect berries and reach the goal.")
STRINGS[12:18] = [
    "Controls", "Goal", "Scoring",
    "Left and Right turn the world so you roll. Fire jumps. "
    "The right soft key pauses the game.",
    "Each level ends in a goal area. Roll into it to complete the level "
    "and unlock the next one.",
    "Touch berries and creatures to collect them. Your time, berries and "
    "score are saved for each level."]
STRINGS[19:27] = ["Back", "Select", "Play music?", "Yes", "No", "Roll and tilt",
                  "a rolling game", "Get ready"]
STRINGS[31:33] = ["Music on", "Music off"]
STRINGS[35:40] = ["Continue", "Start game", "Reset progress",
                  "Clear all saved results and start again from level 1?",
                  "Quit the game?"]
STRINGS[40:53] = [                      # level hints, message hotspot ids 1..13
    "Tilt right to roll right.",        # 1
    "Jump with Fire.",                  # 2
    "Berries count on the score.",      # 3
    "Creatures make you grow.",         # 4
    "Roll into the goal to finish.",    # 5
    "Tilt left to roll back.",          # 6
    "Slopes make you roll faster.",     # 7
    "Jump to get over bumps.",          # 8
    "Try to collect every berry.",      # 9
    "A big body is easy to see.",       # 10
    "Take your time on hills.",         # 11
    "The goal is on the right.",        # 12
    "Last level. Good luck!"]           # 13
STRINGS[53:55] = ["Sound on", "Sound off"]
STRINGS[60] = "Please wait"
STRINGS[64] = "Press the right soft key to go back."

# Level i lives in pack LEVEL_PACKS[i] (LevelLoader.tileSizeTable order).
LEVEL_PACKS = [25, 21, 33, 29, 17, 26, 22, 34, 30, 18, 27, 23, 35, 31, 19, 28, 24, 36, 32, 20]

# One row per level: (edge heights, marker xs, creature xs, hint id or 0).
# The grid is len(heights)-1 cells wide (240 px each). heights[k] is the floor y at x = 240*k;
# the floor of cell k runs straight from heights[k] to heights[k+1]. All x are world x.
LEVELS = [
    ([200, 200],           [110, 140],                     [80],       1),
    ([190, 200],           [90, 120, 150],                 [70],       2),
    ([200, 195],           [100, 130],                     [160],      4),
    ([180, 200, 210],      [120, 200, 300, 360],           [250],      3),
    ([170, 190, 205],      [100, 250, 330],                [280],      5),
    ([205, 185],           [80, 115, 150],                 [132],      0),
    ([175, 200, 185, 210], [150, 300, 450, 600],           [100],      0),
    ([210, 200, 190],      [90, 200, 310],                 [250, 350], 0),
    ([160, 180],           [70, 100, 130, 160],            [115],      0),
    ([185, 215, 200],      [140, 260, 290, 320, 380],      [200],      7),
    ([200, 180, 200, 180], [120, 360, 520],                [240, 600], 0),
    ([165, 190, 215],      [80, 180, 280, 380],            [330],      0),
    ([195, 175],           [100, 160],                     [130],      0),
    ([170, 170, 200],      [110, 150, 300, 340],           [230],      0),
    ([215, 190, 170, 195], [130, 250, 400, 550, 620],      [480],      0),
    ([180, 210],           [90, 120],                      [105],      0),
    ([200, 210, 180],      [100, 220, 310, 400],           [150, 260], 0),
    ([190, 165, 185, 205], [160, 330, 500],                [410],      0),
    ([175, 205, 205],      [120, 260, 300, 340],           [200],      0),
    ([160, 185, 210, 200], [90, 200, 330, 470, 600],       [270, 540], 13),
]
FLOOR_RGB = [0x3A7D1C, 0x8B5A2B, 0x5A8F29, 0x6B4E2E, 0x2E6B5A]


# ---------------------------------------------------------------------------------------------
# Helpers

def be(fmt, *values):
    return struct.pack(">" + fmt, *values)


IMAGE_SIZE = {}                     # image id -> (w, h), filled by png_id()


def png(w, h, rgb):
    """Flat single-colour PNG: indexed, 8-bit, one PLTE entry, every pixel index 0."""
    def chunk(kind, data):
        return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b"\x00" + b"\x00" * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb.to_bytes(3, "big")) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def png_id(image_id, w, h, rgb):
    IMAGE_SIZE[image_id] = (w, h)
    return png(w, h, rgb)


def plte(rgb):
    """A palette entry: exactly the PLTE bytes of a png() of that colour."""
    return rgb.to_bytes(3, "big")


def sprites(image_id, rects):
    """Sprite table (mask 0, all 10 fields as 2 bytes, field-major). rects: (srcX, srcY,
    regionX, regionY, w, h); fields 6..9 are 0."""
    iw, ih = IMAGE_SIZE[image_id]
    for sx, sy, rx, ry, w, h in rects:
        assert 0 <= rx and 0 <= ry and rx + w <= iw and ry + h <= ih, (image_id, rects)
    n = len(rects)
    rows = [list(r) + [0, 0, 0, 0] for r in rects]
    table = b"".join(be("h", rows[i][f]) for f in range(10) for i in range(n))
    return be("HBhHH", image_id, 0, len(table) + 4, 0, n & 0xFFF) + table


def anims(anim_list):
    """Animation set. anim_list: [(loop, [(sprite, ms, dx, dy), ...]), ...]."""
    out = be("h", len(anim_list))
    for loop, frames in anim_list:
        out += be("hb", len(frames), loop)
        for frame in frames:
            out += be("hhhh", *frame)
    return out


def still(sprite, ms, loop):
    """An animation of one frame that does not move."""
    return (loop, [(sprite, ms, 0, 0)])


def string_table(strings):
    out = be("h", len(strings))
    for s in strings:
        data = s.encode("ascii")
        assert all(32 <= c < 127 for c in data), s
        assert all(len(word) <= 14 for word in s.split()), s
        out += be("H", len(data)) + data
    return out


def sine_table():
    return b"".join(be("h", int(math.floor(256 * math.sin(2 * math.pi * i / 256) + 0.5)))
                    for i in range(64))


# A silent MIDI file: one track that holds a 480-tick rest, then ends.
SILENT_MIDI = bytes.fromhex("4d546864000000060000000100604d54726b000000058360ff2f00")

REPORT = []


def write_pack(n, count, entries, index=None):
    """Pack container: w, u16 count, sizes, index bytes, s32 dataLen, data.
    entries: {entry: bytes}; missing entries below count are empty."""
    index = index or {}
    assert all(0 <= e < count for e in entries)
    blobs = [entries.get(e, b"") for e in range(count)]
    wide = any(len(b) > 0xFFFF for b in blobs)
    out = be("BH", 1 if wide else 0, count)
    out += b"".join(be("I" if wide else "H", len(b)) for b in blobs)
    out += bytes(index.get(e, 0) for e in range(count))
    data = b"".join(blobs)
    out += be("i", len(data)) + data
    with open(os.path.join(OUT, "RP%d.rp" % n), "wb") as f:
        f.write(out)
    REPORT.append("RP%d.rp: %d entries, %d bytes" % (n, count, len(out)))


# ---------------------------------------------------------------------------------------------
# Level streams (read by LevelLoader.runLoadStep steps 6..23)

def floor_y(heights, x):
    k = min(x // 240, len(heights) - 2)
    h0, h1 = heights[k], heights[k + 1]
    return h0 + (h1 - h0) * (x - 240 * k) // 240


# Counts of a cell in ObjectLayer.readLayout order, by layout flag.
LAYOUT = [(0x01, ["A"]), (0x02, ["B", "C"]), (0x04, ["race"]), (0x08, ["gate", "train"]),
          (0x10, ["tree", "marker", "vehicle", "chaser", "creature", "prop"]), (0x20, ["trigger"]),
          (0x40, ["dial", "indicator", "spinner", "wall"]), (0x80, ["shape", "halo"])]


def cell_bytes(counts):
    """Cell byte plus its counts in readLayout order. Every cell declares its floor table (an
    empty one in the sky row); the other groups only where they file something."""
    flags, body = 0, b""
    for bit, keys in LAYOUT:
        if bit == 0x01 or any(counts.get(k) for k in keys):
            flags |= bit
            body += be("%db" % len(keys), *[counts.get(k, 0) for k in keys])
    return be("B", flags) + body


def floor_record(k, xa, ya, xb, yb, rgb):
    """Solid CurveShape (shapeType 1, mode 0) filed in floor cell k only; one straight solid curve
    running left to right from (xa, ya) to (xb, yb)."""
    out = be("B", 0x11) + be("4h", 240 * k, 0, 240, 240)       # flags, key rect = the cell
    out += be("4h", xa, 239, xb, 239)                          # baseline (fill reaches down to it)
    out += be("hib", xb - xa, rgb, 0)                          # width, colour, palette index
    c1 = (xa + (xb - xa) // 3, ya + (yb - ya) // 3)
    c2 = (xa + 2 * (xb - xa) // 3, ya + 2 * (yb - ya) // 3)
    length = int(math.hypot(xb - xa, yb - ya))
    out += be("bB", 1, 0x80 | 0x20) + be("9h", xa, ya, *c1, *c2, xb, yb, length)
    return out + be("b", 0)                                    # curvesB: none


def positions(points, extra=None):
    """Marker group: s16 n, then absolute positions (u15 x, s16 y) [+ s8 extra each]."""
    out = be("h", len(points))
    for x, y in points:
        assert 0 <= x < 0x8000
        out += be("hh", x, y) + (be("b", extra) if extra is not None else b"")
    return out


# Level objects beside floors, berries, creatures and hints, by level index, in the fields that
# LevelLoader reads (world pixels): trees, vehicles, chasers and props (x, y); race paths
# (left, top, w, h, [(time, 4 control points)]); gates and trains (x, y1, y2); walls
# (left, top, w, h, rgb); spinners (x, y, radius, rgb, speed); indicators (x, y, rgb); dials
# (x, y, angle); shapes of kind 12 (rgb, x, y, w, h); checkpoints and obstacles (left, top, w, h).
# "spawn" moves the start point, "sky" adds a row of empty cells above the floor for a train's
# launch and "deep" one below it for a falling chaser, and "pieces" splits each cell's floor into
# that many records (an indicator's edges name CurveShape record 5).
OBJECTS = {
    3: {"checkpoint": [(130, 162, 40, 40)], "obstacle": [(380, 150, 40, 50)]},
    4: {"dial": [(100, 185, 0)], "spawn": (100, 20)},
    6: {"chaser": [(360, 150)], "deep": 1},
    7: {"wall": [(200, 170, 80, 60, 0x3060C0)]},
    9: {"indicator": [(250, 215, 0xE0A000)], "pieces": 3},
    10: {"race": [(0, 0, 480, 240, [(1000, [250, 170, 300, 100, 340, 100, 380, 130])])]},
    11: {"gate": [(100, 180, 100)], "spawn": (100, 60)},
    13: {"shape": [(0x00FF00FF, 150, 100, 60, 40)]},
    14: {"tree": [(560, 175)]},
    16: {"vehicle": [(190, 200)]},
    17: {"spinner": [(300, 180, 30, 0xC0C0C0, 60)]},
    18: {"prop": [(300, 195)]},
    19: {"train": [(100, 175, 175)], "spawn": (100, 40), "sky": 1},
}
KINDS = ["tree", "vehicle", "chaser", "prop", "race", "gate", "train", "wall", "spinner",
         "indicator", "dial", "shape", "checkpoint", "obstacle"]


def level_stream(i, heights, marker_xs, creature_xs, hint):
    obj = OBJECTS.get(i, {})
    assert set(obj) <= set(KINDS + ["spawn", "sky", "deep", "pieces"]), obj
    n = len(heights) - 1
    sky, rows = int(obj.get("sky", 0)), 1 + int(obj.get("sky", 0)) + int(obj.get("deep", 0))
    oy = -240 * sky
    assert 1 <= n <= 3 and all(160 <= h <= 215 for h in heights)
    markers = [(x, floor_y(heights, x) - 12 - (3 * j + i) % 9) for j, x in enumerate(marker_xs)]
    creatures = [(x, floor_y(heights, x) - 16) for x in creature_xs]
    spawn = obj.get("spawn", (40, floor_y(heights, 40) - 50))
    gx = 240 * (n - 1) + 175                                   # goal rect 50x50, last cell
    goal = (gx, floor_y(heights, gx + 25) - 50, 50, 50)
    hints = [(10, floor_y(heights, 60) - 100, 100, 100, hint)] if hint else []
    counts = [{} for _ in range(n * rows)]

    def file(key, x, y):
        cell = counts[x // 240 + (y - oy) // 240 * n]
        cell[key] = cell.get(key, 0) + 1

    def file_rect(key, l, t, w, h):
        for r in range((t - oy) // 240, (t - oy + h - 1) // 240 + 1):
            for c in range(l // 240, (l + w - 1) // 240 + 1):
                file(key, 240 * c, oy + 240 * r)

    pieces = obj.get("pieces", 1)
    floors = []
    for k in range(n):
        xs = [240 * k + 240 * j // pieces for j in range(pieces + 1)]
        ys = [floor_y(heights, x) for x in xs]
        floors += [(k, xs[j], ys[j], xs[j + 1], ys[j + 1]) for j in range(pieces)]
        counts[k + sky * n]["A"] = pieces
    for key, group in [("marker", markers), ("creature", creatures)] + [
            (kind, obj.get(kind, [])) for kind in ["tree", "vehicle", "chaser", "prop"]]:
        for x, y in group:
            file(key, x, y)
    for l, t, w, h, _ in obj.get("race", []):
        file_rect("race", l, t, w, h)
    for kind in ["gate", "train"]:                             # column x, row(y1) up to row(y2)
        for x, y1, y2 in obj.get(kind, []):
            for r in range((y1 - oy) // 240, (y2 - oy) // 240 - 1, -1):
                file(kind, x, oy + 240 * r)
    for l, t, w, h, _ in obj.get("wall", []):
        file("wall", l + w // 2, t + h // 2)
    for kind in ["spinner", "indicator", "dial"]:
        for record in obj.get(kind, []):
            file(kind, record[0], record[1])
    for _, x, y, w, h in obj.get("shape", []):
        file_rect("shape", x, y, w, h)
    for l, t, w, h in [r[:4] for r in hints] + obj.get("checkpoint", []) + obj.get("obstacle", []):
        file("trigger", l + w // 2, t + h // 2)

    out = be("hbbhh", 0, n, rows, 0, oy)                       # step 6: header, origin
    out += b"".join(cell_bytes(c) for c in counts)             # step 7
    rgb = FLOOR_RGB[i % len(FLOOR_RGB)]
    out += be("h", len(floors)) + b"".join(floor_record(*f, rgb) for f in floors)  # step 8
    out += positions(obj.get("tree", []))                      # step 9: trees
    out += positions(markers)                                  # step 10: markers
    out += positions(obj.get("vehicle", []))                   # step 11: vehicles
    out += positions(obj.get("chaser", []))                    # step 12: chasers
    out += positions(creatures, extra=0) + positions(obj.get("prop", []))  # step 13
    out += be("6h", spawn[0], spawn[1], *goal)                 # step 14
    out += be("b", len(obj.get("race", [])))                   # step 15: race paths
    for l, t, w, h, segments in obj.get("race", []):
        out += be("4hb", l, t, w, h, len(segments))
        for time, points in segments:
            out += be("9h", time, *points)
    for kind in ["gate", "train"]:                             # steps 16, 17
        out += be("b", len(obj.get(kind, []))) + b"".join(be("3h", *r) for r in obj.get(kind, []))
    out += be("b", len(obj.get("wall", [])))                   # step 18: walls, spinners
    out += b"".join(be("4hi", *r) for r in obj.get("wall", []))
    out += be("b", len(obj.get("spinner", [])))
    out += b"".join(be("hhbibb", x, y, r, c, 0, v) for x, y, r, c, v in obj.get("spinner", []))
    out += be("b", len(obj.get("indicator", [])))             # step 19
    out += b"".join(be("hhi", *r) for r in obj.get("indicator", []))
    out += be("b", len(obj.get("dial", [])))                  # step 20
    out += b"".join(be("hhb", *r) for r in obj.get("dial", []))
    out += be("b", len(obj.get("shape", [])))                  # step 21: shapes, no halos
    out += b"".join(be("bihhhh", 12, *r) for r in obj.get("shape", [])) + be("h", 0)
    out += be("b", len(hints))                                 # step 22: messages
    for l, t, w, h, msg in hints:
        out += be("4hb", l, t, w, h, msg)
    out += be("b", 0)                                          # elevators
    for kind in ["checkpoint", "obstacle"]:
        out += be("b", len(obj.get(kind, []))) + b"".join(be("4h", *r) for r in obj.get(kind, []))
    check_level(out)
    return out


def check_level(data):
    """Parses a stream the way LevelLoader does (for the subset written here) and checks that
    every item lands in an existing cell that declared exactly that many."""
    pos = [0]

    def rd(fmt):
        v = struct.unpack_from(">" + fmt, data, pos[0])
        pos[0] += struct.calcsize(">" + fmt)
        return v if len(v) > 1 else v[0]

    _, gw, gh, ox, oy = rd("hbbhh")
    declared, filed = {}, {}
    for c in range(gw * gh):
        flags = rd("b") & 0xFF
        if not flags:
            continue
        d = declared[c] = {}
        for bit, keys in LAYOUT:
            if flags & bit:
                d.update(zip(keys, [rd("b") for _ in keys]))
        assert not d.get("B") and not d.get("C") and not d.get("halo")
        filed[c] = dict((key, 0) for key in d)

    def file(key, x, y):
        assert ox <= x < ox + 240 * gw and oy <= y < oy + 240 * gh, (key, x, y)
        c = (x - ox) // 240 + (y - oy) // 240 * gw
        assert c in filed and key in filed[c], (key, x, y)
        filed[c][key] += 1

    def file_rect(key, l, t, w, h):
        for y in range(oy + (t - oy) // 240 * 240, t + h, 240):
            for x in range(ox + (l - ox) // 240 * 240, l + w, 240):
                file(key, x, y)

    for _ in range(rd("h")):
        flags = rd("b")
        assert flags == 0x11
        left, top, w, h = rd("4h")
        x0, y0, x1, y1 = rd("4h")
        assert x1 != x0
        rd("hib")
        for _ in range(2):
            for _ in range(rd("b")):
                cf = rd("b") & 0xFF
                assert cf & 0x80 and not cf & 0x40
                pts = rd("9h")
                assert pts[0] < pts[6] and pts[8] > 0
        assert w == 240 and h == 240 and left % 240 == 0 and top % 240 == 0
        file("A", left, top)
    for key in ["tree", "marker", "vehicle", "chaser", "creature", "prop"]:
        for _ in range(rd("h")):
            x, y = rd("hh")
            assert x >= 0
            if key == "creature":
                rd("b")
            if key == "chaser":                # it patrols 200 px either way and falls when hit
                assert ox + 200 <= x < ox + 240 * gw - 200 and (y - oy) // 240 < gh - 1
            file(key, x, y)
    px, py, gl, gt, gw_, gh_ = rd("6h")
    assert not (gl < px < gl + gw_ and gt < py < gt + gh_)
    for _ in range(rd("b")):                                   # race paths
        l, t, w, h = rd("4h")
        segments = rd("b")
        assert segments >= 1
        for _ in range(segments):
            rd("9h")
        file_rect("race", l, t, w, h)
    for key in ["gate", "train"]:
        for _ in range(rd("b")):
            x, y1, y2 = rd("3h")
            for r in range((y1 - oy) // 240, (y2 - oy) // 240 - 1, -1):
                file(key, x, oy + 240 * r)
    for _ in range(rd("b")):
        l, t, w, h, _ = rd("4hi")
        file("wall", l + w // 2, t + h // 2)
    for _ in range(rd("b")):
        x, y, _, _, _, _ = rd("hhbibb")
        file("spinner", x, y)
    for _ in range(rd("b")):
        x, y, _ = rd("hhi")
        file("indicator", x, y)
    for _ in range(rd("b")):
        x, y, _ = rd("hhb")
        file("dial", x, y)
    for _ in range(rd("b")):
        kind, _, x, y, w, h = rd("bihhhh")
        assert kind == 12
        file_rect("shape", x, y, w, h)
    assert rd("h") == 0                                        # halos
    for _ in range(rd("b")):
        l, t, w, h, msg = rd("4hb")
        assert 1 <= msg <= 13
        file("trigger", l + w // 2, t + h // 2)
    assert rd("b") == 0                                        # elevators
    for _ in range(2):                                         # checkpoints, obstacles
        for _ in range(rd("b")):
            l, t, w, h = rd("4h")
            file("trigger", l + w // 2, t + h // 2)
    assert pos[0] == len(data), "trailing bytes"
    assert filed == declared, (filed, declared)


# ---------------------------------------------------------------------------------------------
# Packs

def main():
    os.makedirs(OUT, exist_ok=True)

    # RP1: strings
    write_pack(1, 1, {0: string_table(STRINGS)})

    # RP2: level assets
    e = {}
    e[2] = png_id(2050, 64, 64, 0xF6BA1C)                      # player body
    e[3] = png_id(2051, 8, 8, 0x000000)                        # eyes, icons
    e[4] = png_id(2052, 16, 16, 0xD02020)                      # markers
    e[6] = png_id(2054, 32, 32, 0x7030A0)                      # creatures, chasers
    e[9] = png_id(2057, 8, 8, 0xFFE040)                        # confetti
    e[18] = png_id(2066, 16, 16, 0x3060C0)                     # pathFrames image
    e[30] = png_id(2078, 16, 16, 0x30A030)                     # tile image
    e[0] = anims([still(0, 200, 1), (0, [(1, 80, 0, -2)] * 3)])
    e[1] = anims([(0, [(0, 150, 0, 0), (1, 150, 0, 0)])])
    e[5] = anims([(1, [(0, 200, 0, 0), (1, 200, 0, 0)])] * 6)
    e[7] = sprites(2054, [(-10, -10, 0, 0, 20, 20), (-8, -8, 0, 0, 16, 16)])
    e[8] = sprites(2057, [(-2, -2, 0, 0, 4, 4)] * 30)
    e[10] = sprites(2050, [(-s // 2, -s // 2, 0, 0, s, s) for s in range(20, 65, 4)])
    for k in range(11, 16):
        e[k] = sprites(2051, [(-2, -2, 0, 0, 4, 4)] * 32)
    e[16] = sprites(2051, [(-3, -3, 0, 0, 6, 6)] * 6)
    e[17] = sprites(2052, [(-5, -5, 0, 0, 10, 10), (-3, -3, 0, 0, 6, 6)])
    e[23] = sprites(2054, [(-12, -12, 0, 0, 24, 24), (-10, -10, 0, 0, 20, 20)])
    e[24] = sprites(2066, [(-6, -6, 0, 0, 12, 12)] * 3)
    for k in range(45, 50):
        e[k] = plte(0x3060C0)                                  # palette swap changes nothing
    write_pack(2, 50, e)

    # RP3: level intro
    png_id(3076, 32, 32, 0xFFFFFF)
    write_pack(3, 5, {
        0: anims([still(0, 500, 1)] * 21),
        1: anims([still(0, 500, 1)] * 18),
        2: sprites(3076, [(-10, -10, 0, 0, 20, 20)]),
        3: sprites(3076, [(-10, -10, 0, 0, 20, 20)]),
        4: png(32, 32, 0xFFFFFF)})

    # RP4: menu screens
    e = {0: png_id(4096, 240, 320, 0x7CC4F2),                  # sky
         1: png_id(4097, 128, 128, 0xFFFFFF),
         5: png_id(4101, 240, 40, 0x2D7A1E),
         13: png(240, 320, 0xA0D8F0)}                          # level select background
    e[2] = sprites(4097, [(0, 0, 0, 0, 8, 8),
                          (-4, -8, 0, 0, 8, 6),                # up arrow
                          (-4, 2, 0, 0, 8, 6),                 # down arrow
                          (0, 0, 0, 0, 8, 8)]
                   + [(0, -6, 0, 0, 12, 12)] * 4               # HUD icons
                   + [(70, 110, 0, 0, 100, 80)] * 5            # level pictures
                   + [(0, 0, 0, 0, 8, 8)]
                   + [(20, 140, 0, 0, 24, 24)] * 2             # left arrow
                   + [(196, 140, 0, 0, 24, 24)] * 2)           # right arrow
    e[3] = sprites(4096, [(-120, 0, 0, 0, 240, 320)])
    e[4] = sprites(4101, [(-120, 0, 0, 0, 240, 40)])
    write_pack(4, 14, e)

    # RP5: sounds (index byte 0 = MIDI)
    write_pack(5, 2, {0: SILENT_MIDI, 1: SILENT_MIDI}, index={0: 0, 1: 0})

    # RP6: sine table
    write_pack(6, 1, {0: sine_table()})

    # RP7: fonts, glyph i = character 32+i
    glyphs = [(0, 0, 0, 0, 5, 0)] + [(0, 0, 0, 0, 5, 9)] * 95
    e = {1: png_id(7169, 8, 10, 0xFFFFFF), 2: plte(0xFFFFFF),
         6: png_id(7174, 8, 10, 0x1E4A00),
         7: png_id(7175, 8, 10, 0xFFFFFF),
         8: png_id(7176, 8, 10, 0xB03000)}
    e[0] = sprites(7169, glyphs)
    e[3], e[4], e[5] = sprites(7174, glyphs), sprites(7175, glyphs), sprites(7176, glyphs)
    write_pack(7, 9, e)

    # RP8: menu decoration
    layout_a = [27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276]
    layout_b = [24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153]
    points = layout_a + layout_b
    e = {3: png_id(8195, 16, 16, 0xFFD040),
         5: png_id(8197, 220, 280, 0xF0E0B0),
         7: png_id(8199, 16, 28, 0xC8E6A0)}
    e[0] = anims([(0, [(k % 3, 150, 0, -1)] * 20) for k in range(11)])
    e[1] = anims([still(0, 100, 0)] * 3
                 + [(0, [(1, 60, 0, 0), (0, 60, 0, 0)]), still(0, 1000, 1), still(1, 80, 0)])
    e[2] = sprites(8195, [(-6, -6, 0, 0, 12, 12)] * 30
                   + [(points[j], points[j + 1], 0, 0, 0, 0) for j in range(0, 26, 2)])
    e[4] = sprites(8197, [(-110, -300, 0, 0, 220, 280), (-55, -200, 0, 0, 110, 140),
                          (0, 0, 0, 0, 1, 1), (0, 0, 0, 0, 1, 1),
                          (25, -275, 0, 0, 190, 10), (25, -50, 0, 0, 190, 10)])
    e[6] = sprites(8199, [(0, 0, 0, 0, 8, 28)] * 3 + [(-6, 0, 0, 0, 12, 6)] * 2)
    write_pack(8, 8, e)

    # RP12: loading screen background
    write_pack(12, 2, {1: png(240, 320, 0x35504B)})

    # RP17..RP36: one level stream each
    assert len(LEVELS) == len(LEVEL_PACKS) == 20
    streams = [level_stream(i, *spec) for i, spec in enumerate(LEVELS)]
    assert len(set(streams)) == 20
    for i in sorted(range(20), key=lambda i: LEVEL_PACKS[i]):
        write_pack(LEVEL_PACKS[i], 1, {0: streams[i]})

    print("\n".join(REPORT))


if __name__ == "__main__":
    main()
