#!/usr/bin/env python3
"""Writes the game's data resources in their plainest working form into src/main/resources:
data.bin (the packed int table, big-endian: a count, then the ints), c0.bin (the data chunk the
table points into) and one blank placeholder PNG per image id (s<id>.png). No art is made.
Run from the project root: python3 tools/make_resources.py"""
import struct, zlib, os

OUT = "src/main/resources"
data = [0] * 1000
chunk = bytearray()
CHUNK_INDEX = 990          # data[990 + n] >> 16 == n: the chunk number a descriptor names
data[CHUNK_INDEX] = 0 << 16

def resource(r, payload):
    """Descriptor r: data[r] = byte offset in chunk 0, data[r+1] = len << 16 | chunk index."""
    data[r] = len(chunk)
    data[r + 1] = len(payload) << 16 | CHUNK_INDEX
    chunk.extend(payload)

# Font 918: spacing 1, line height 10; one colour variant (R > 255 = default) whose image is 930.
FONT_IMAGE, GLYPH_W, GLYPH_H = 930, 6, 8
data[918] = 1 << 16 | (10 - 2)
data[919] = 920
data[920] = 1 << 16 | 922
data[922] = 0x100 << 16
data[923] = 924
data[926] = 928 << 16
data[928] = FONT_IMAGE << 16
# Glyph stream 691: u16 117, 4 bytes, then per code 31..255 originX, originY, w, h, baseline.
glyphs = bytearray(struct.pack("<H4x", 117))
for c in range(31, 256):
    glyphs += struct.pack("<HHBBH", (c - 31) * GLYPH_W, 0, GLYPH_W, GLYPH_H, 0)
resource(691, glyphs)

# ---- cars: the car data CarData, CarMeshData and SceneRenderer.applyTexture read ----
# B = unsigned byte, S = little-endian short, as GameScreen.readByteAsChar / readShort read them.
def B(*v): return bytes(v)
def S(*v): return struct.pack("<%dh" % len(v), *v)

# 685 (CarData.loadModel). Bodies, in CarData.modelFiles order: exotic, import, muscle, oil_trailer,
# performance, pickup, prisonbus, sports, truck; each {S half-length, S half-width}.
cars = bytearray(B(9) + S(540, 250) * 9)
# Parts, in CarData.partMeshFiles order (bonnet, police lights, wheels, wing): B compositing,
# B meshCount (as many as the M3G stand-in's Loader gives), B slotCount, then each layout row + 1.
PARTS = [(1, 1, [4]), (0, 1, [13]), (0, 7, [0, 1, 2, 3]), (1, 1, [5])]
cars += B(len(PARTS))
for compositing, meshes, slots in PARTS:
    cars += B(compositing, meshes, len(slots), *[s + 1 for s in slots])
cars += B(0)  # no sequences
# 36 cars: B name length (0), B body (also the category, text 97 + body), B engine row, B grip row,
# B handling row, a mesh index per part (255 = none: wheels 0 only), B link count (0).
# Bodies follow the mask families of CarData.maskFiles; car i takes stat row i % 3.
BODY_OF = [5] * 5 + [2] * 5 + [4] * 5 + [7] * 6 + [1] * 6 + [0] * 6 + [8, 6, 3]
cars += B(len(BODY_OF))
for i, body in enumerate(BODY_OF):
    cars += B(0, body, i % 3, i % 3, i % 3) + B(255, 255, 0, 255) + B(0)
RATINGS = (40, 60, 80)  # menu ratings 0..100 of rows 0, 1, 2
# Handling (SpriteInfo): slip angle (1..255), turn rate, slip speed loss, steer bias rate,
# counter-steer, speed cap, speed response, unused, rating, unused, flags.
cars += B(3) + b"".join(S(64, 256, 64, 64, 128, 20000, 16, 0, r, 0, 0) for r in RATINGS)
# Grip (ScratchState): 3 + 5 x 4 unused values, 2 skipped, the rating, unused.
cars += B(3) + b"".join(S(*[0] * 25) + S(r, 0) for r in RATINGS)
# Engine (EffectInfo): steer damping, steer shift (>= 4), max steer, grip factor (a divisor, != 0),
# yaw damping, reverse bias, top speed in display units, unused, power rating, speed rating.
cars += B(3) + b"".join(S(16, 8, 3500, 8, 16, 1500, 100 + r // 2, 0, r, r) for r in RATINGS)
resource(685, cars)
# 666..682 even (CarData.modelCodes, CarMeshData.loadWheelData): S 16, then 16 layout rows of
# S x, z, y, all at the car's origin.
for r in range(666, 684, 2):
    resource(r, S(16) + S(*[0] * 48))
# 706..784 even (CarData.maskCodes and nosCodes): a palette block whose mask byte sets no palette.
for r in range(706, 786, 2):
    resource(r, B(0))
# ---- end of cars ----

# ---- tracks: GameScreen.loadTrack; little-endian shorts, I = int ----
# A race names its tier's terrain (LookupTables.tierTracks column 0, RaceSelector.terrain) and
# its route (column 4 or 5, RaceSelector.route). Every tier shares one flat terrain and one route.
# Terrain: S shift, I originX, originY, originZ, S flagMask, S vertex count, per vertex S x, y, z,
# S triangle count, per triangle S 3 vertex indices, S 3 neighbours (-1 = none), S id. Vertices are
# in path units (shift 4) with y = -path y: a 64000 x 64000 square in two triangles, height 0.
L = 32000
terrain = struct.pack("<h3ihh", 4, 0, 0, 0, 1, 4) + struct.pack("<12h", -L, -L, 0, L, -L, 0, L, L, 0, -L, L, 0)
terrain += struct.pack("<h7h7h", 2, 0, 1, 2, -1, -1, 1, 1, 0, 2, 3, 0, -1, -1, 1)
# Route: S record count, per record S x, y (path units, 16 world units), heading (65536 a turn,
# atan2(dy, -dx) toward the next point), start triangle, main-path index. A straight road of 100
# segments of 256, heading +y; the last record is the finish (pathEnd).
route = struct.pack("<h", 101)
for i in range(101):
    y = -12800 + 256 * i
    route += struct.pack("<5h", 0, y, 16384, 0 if y > 0 else 1, 0)
TRACKS = [(796, 790, 792), (870, 860, 862), (818, 812, 814), (829, 823, 825), (887, 877, 879),
          (853, 847, 849), (842, 836, 838), (904, 894, 896), (807, 801, 803)]
terrain_at = len(chunk); chunk.extend(terrain)
route_at = len(chunk); chunk.extend(route)
for t, r4, r5 in TRACKS:
    for r, at, size in ((t, terrain_at, len(terrain)), (r4, route_at, len(route)), (r5, route_at, len(route))):
        data[r] = at
        data[r + 1] = size << 16 | CHUNK_INDEX
# ---- end of tracks ----

with open(os.path.join(OUT, "data.bin"), "wb") as f:
    f.write(struct.pack(">%di" % (len(data) + 1), len(data), *data))
with open(os.path.join(OUT, "c0.bin"), "wb") as f:
    f.write(chunk)

def png(name, w, h, clear=(0, 0)):
    """A plain grey RGBA image; columns clear[0] up to clear[1] are transparent."""
    grey, none = b"\xa0\xa0\xa0\xff", b"\0\0\0\0"
    row = b"\0" + b"".join(none if clear[0] <= x < clear[1] else grey for x in range(w))
    raw = row * h
    def part(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + part(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + part(b"IDAT", zlib.compress(raw)) + part(b"IEND", b""))

# Sizes the layout needs; every other image is 16 x 16.
SIZES = {512: (120, 60), 506: (240, 120), 600: (32, 32), 200: (40, 40), 220: (40, 40), 184: (200, 8)}
IMAGES = set(range(2, 602, 2)) - {0}
png("s%d.png" % FONT_IMAGE, (256 - 31) * GLYPH_W, GLYPH_H, clear=(GLYPH_W, 2 * GLYPH_W))  # the space glyph is clear
for i in sorted(IMAGES):
    w, h = SIZES.get(i, (16, 16))
    png("s%d.png" % i, w, h)

# ---- cars: blank placeholders for the files the car code loads by name (SceneRenderer.loadImage,
# Image.createImage in CarModel and SceneRenderer.applyTexture): bodies, masks, nitro, parts, sprites ----
CAR_IMAGES = ["car_%s" % n for n in ("exotic", "import", "muscle", "oil_trailer", "performance", "pickup",
                                     "prisonbus", "sports", "truck")]
CAR_IMAGES += [m + "_mask" for m in ("car_basic", "Pickup_stripes", "Pickup_combine", "Pickup_bodykit",
    "muscle_sidestripes", "muscle_topstripes", "muscle_roof", "performance_bullet", "performance_roof",
    "sports_stripes", "sports_3stripes", "sports_police", "sports_bottom", "Import_hood", "Import_stripes",
    "Import_flames", "Exotic_stripes", "Exotic_combine", "Exotic_wings")]
CAR_IMAGES += ["mask_nos_" + m for m in ("2_twirled", "4_twirled", "loops", "plain_0", "plain_1", "plain_2")]
CAR_IMAGES += ["smoke", "nitro_01", "nitro_02", "bonnet_part", "wing_part", "brake_light", "Pink_Slip",
               "reflection_plane_java"] + ["wheel_%02d" % i for i in range(1, 8)]
CAR_IMAGES += ["pursuit_damage_%02d" % i for i in range(4)]
for name in CAR_IMAGES:
    png(name + ".png", 16, 16)  # a mask must be at least the size of its body image

# Music 608: a silent placeholder, half a second of 8 kHz 8-bit mono PCM.
silence = b"\x80" * 4000
with open(os.path.join(OUT, "m608.wav"), "wb") as f:
    f.write(b"RIFF" + struct.pack("<I", 36 + len(silence)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(silence)) + silence)
