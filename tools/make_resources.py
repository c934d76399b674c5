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
