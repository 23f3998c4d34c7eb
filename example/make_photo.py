#!/usr/bin/env python3
"""Makes a wall photo for identify_canvases (README, 'Orchestration'): a light wall with canvases
hung on it, each a dark bezel around a screen that shows its image's 2x2 placeholder pattern.
Usage: python3 example/make_photo.py OUT.png [label:model:x:y ...]   (plain Python, no packages)"""
import struct
import sys
import zlib

PATTERNS = {"party": "1000", "theTeam": "0100", "meeting": "0010", "fighting": "0001",
            "lonely": "0111", "love": "1110", "singers": "1001", "wedding": "0110"}
# Outer size in millimetres (portrait) and bezel, as in CanvasModel.
MODELS = {"V2": (230.04, 408.96, 13.0), "V3": (392.9, 698.4, 11.5), "V4": (480.7, 854.3, 11.7)}
WALL, BEZEL, LIGHT, DARK = (200, 200, 200), (15, 15, 15), (250, 250, 250), (90, 90, 90)
PX_PER_MM = 0.6


def photo(width, height, canvases):
    rows = [[WALL] * width for _ in range(height)]
    for label, model, x0, y0 in canvases:
        w_mm, h_mm, bezel_mm = MODELS[model]
        w, h, b = int(w_mm * PX_PER_MM), int(h_mm * PX_PER_MM), max(4, int(bezel_mm * PX_PER_MM))
        pattern = PATTERNS[label]
        for y in range(h):
            for x in range(w):
                if x < b or y < b or x >= w - b or y >= h - b:
                    colour = BEZEL
                else:
                    quadrant = (2 if y - b >= (h - 2 * b) // 2 else 0) + (1 if x - b >= (w - 2 * b) // 2 else 0)
                    colour = LIGHT if pattern[quadrant] == "1" else DARK
                rows[y0 + y][x0 + x] = colour
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in rows)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    spec = sys.argv[2:] or ["party:V3:100:120", "singers:V3:420:120", "fighting:V2:760:200"]
    canvases = [(label, model, int(x), int(y)) for label, model, x, y in (s.split(":") for s in spec)]
    with open(sys.argv[1], "wb") as out:
        out.write(photo(1100, 700, canvases))
