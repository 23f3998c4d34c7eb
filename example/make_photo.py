#!/usr/bin/env python3
"""Makes a wall photo for identify_canvases (README, 'Orchestration photos'): a wall with canvases hung
on it, each a dark bezel around a light screen that shows its image's placeholder figure, centred.
Usage: python3 example/make_photo.py OUT.png [label:model:x:y[:landscape] ...]   (plain Python, no packages)"""
import struct
import sys
import zlib

# Corner blocks of each figure (top left, top right, bottom left, bottom right): 1 light, 0 dark.
PATTERNS = {"party": "1000", "theTeam": "0100", "meeting": "0010", "fighting": "0001",
            "lonely": "0111", "love": "1110", "singers": "1001", "wedding": "0110"}
# Outer size in millimetres (portrait) and bezel, as in CanvasModel.
MODELS = {"V2": (230.04, 408.96, 13.0), "V3": (392.9, 698.4, 11.5), "V4": (480.7, 854.3, 11.7)}
WALL, BEZEL, LIGHT, DARK = (200, 200, 200), (15, 15, 15), (250, 250, 250), (90, 90, 90)
PX_PER_MM = 0.6
# The figure's side, as a share of the canvas's shorter side; the figure is drawn on a 24x24 grid.
FIGURE = 0.76


def figure_colour(pattern, gx, gy):
    """Colour of the figure's grid cell (gx, gy), 0..23 each: dark from 4 to 20, 8x8 corner blocks."""
    if (gx < 8 or gx >= 16) and (gy < 8 or gy >= 16):
        return LIGHT if pattern[(2 if gy >= 16 else 0) + (1 if gx >= 16 else 0)] == "1" else DARK
    return DARK if 4 <= gx < 20 and 4 <= gy < 20 else LIGHT


def photo(width, height, canvases):
    rows = [[WALL] * width for _ in range(height)]
    for label, model, x0, y0, landscape in canvases:
        w_mm, h_mm, bezel_mm = MODELS[model]
        if landscape:
            w_mm, h_mm = h_mm, w_mm
        w, h, b = int(w_mm * PX_PER_MM), int(h_mm * PX_PER_MM), max(4, int(bezel_mm * PX_PER_MM))
        side = FIGURE * min(w, h)
        left, top = (w - side) / 2, (h - side) / 2
        for y in range(h):
            for x in range(w):
                gx, gy = int((x + 0.5 - left) * 24 // side), int((y + 0.5 - top) * 24 // side)
                if x < b or y < b or x >= w - b or y >= h - b:
                    colour = BEZEL
                elif 0 <= gx < 24 and 0 <= gy < 24:
                    colour = figure_colour(PATTERNS[label], gx, gy)
                else:
                    colour = LIGHT
                rows[y0 + y][x0 + x] = colour
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in rows)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    spec = sys.argv[2:] or ["party:V3:80:120", "singers:V3:420:120", "fighting:V2:760:240:landscape"]
    canvases = [(f[0], f[1], int(f[2]), int(f[3]), f[4:] == ["landscape"]) for f in (s.split(":") for s in spec)]
    with open(sys.argv[1], "wb") as out:
        out.write(photo(1100, 700, canvases))
