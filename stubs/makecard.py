#!/usr/bin/env python3
"""Makes a card (README, "The card") from plain sources; it also stands in for the publisher's
indexing tool, building the search index from the books' text.
Usage: makecard.py [SOURCE_DIR [CARD_DIR]]; by default stubs/sample to stubs/mnt/sdcard.
SOURCE_DIR holds books.txt, help.txt (with its pictures help/NN.png) and dicdata/*.txt."""
import os, shutil, sys

here = os.path.dirname(os.path.abspath(__file__))
src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "sample")
card = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "mnt", "sdcard")
MARKUP = {"C": 4, "N": 4, "F": 6, "P": 6}


def lines_of(path):
    with open(path, encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if l.strip() and not l.startswith("#")]


def read_books(path):
    """The title-list rows in order: (number, kind, volume, title, subtitle, text) for an item,
    (None, kind, volume, heading) for a heading; each text's paragraphs end with CR LF."""
    rows = []
    for line in lines_of(path):
        if line.startswith("= "):
            kind, volume, heading = line[2:].split(" ", 2)
            rows.append((None, int(kind), int(volume), heading))
        elif line.startswith("@ "):
            number, kind, volume, titles = line[2:].split(" ", 3)
            title, _, subtitle = titles.partition(" | ")
            rows.append([int(number), int(kind), int(volume), title.strip(), subtitle.strip(), ""])
        else:
            rows[-1][5] += line + "\r\n"
    return rows


def plain(text):
    """The chars the search index holds: no markup, line breaks or spaces."""
    out, i = [], 0
    while i < len(text):
        if text.startswith("</", i):
            i += MARKUP.get(text[i + 2:i + 3], 2)
            continue
        if text[i] not in " \r\n\ufeff\u3000":
            out.append(text[i])
        i += 1
    return "".join(out)


def main():
    book_dir = os.path.join(card, "JucheBook")
    if os.path.isdir(card):
        shutil.rmtree(card)
    for d in (book_dir, os.path.join(card, "TTS_DB"), os.path.join(card, "TTS"), os.path.join(card, "samhung", "dicdata")):
        os.makedirs(d)
    rows = read_books(os.path.join(src, "books.txt"))

    # books: JBook.jat holds the texts, JBook.jdx a line per title-list row
    jdx, jat = [], bytearray()
    for row in rows:
        if row[0] is None:
            jdx.append("-\t%d\t%d\t%s" % row[1:])
            continue
        data = row[5].encode("utf-8")
        jdx.append("%04d\t%d\t%d\t%d\t%d\t%s\t%s" % (row[0], row[1], row[2], len(jat), len(data), row[3], row[4]))
        jat += data
    write(book_dir, "JBook.jdx", ("\n".join(jdx) + "\n").encode("utf-8"))
    write(book_dir, "JBook.jat", jat)

    # help: the text, then its pictures
    text = "".join(l + "\r\n" for l in lines_of(os.path.join(src, "help.txt"))).encode("utf-8")
    hdx, hat = ["T\t0\t%d" % len(text)], bytearray(text)
    pictures = os.path.join(src, "help")
    for name in sorted(os.listdir(pictures)) if os.path.isdir(pictures) else []:
        with open(os.path.join(pictures, name), "rb") as f:
            data = f.read()
        hdx.append("P\t%02d\t%d\t%d" % (int(name.split(".")[0]), len(hat), len(data)))
        hat += data
    write(book_dir, "JHelp.jdx", ("\n".join(hdx) + "\n").encode("utf-8"))
    write(book_dir, "JHelp.jat", hat)

    # search: each char's items and places (JSearch.*), and the result rows (JIndex.*)
    places = {}
    idx_rows, index_dat = [], bytearray()
    for row in rows:
        if row[0] is None:
            continue
        for pos, c in enumerate(plain(row[5])):
            places.setdefault(c, {}).setdefault(row[0], []).append(pos)
        result = "%s[%04d]&&#%d" % (row[3], row[0], row[1])
        if row[1] != 4:
            result += "_%d>%s" % (row[2], row[4])
        data = result.encode("utf-8")
        idx_rows.append("%04d\t%d\t%d" % (row[0], len(index_dat), len(data)))
        index_dat += data
    hdx_lines, idx_lines, pdx = [], [], bytearray()
    for c in sorted(places, key=ord):
        hdx_lines.append("%04X\t%d\t%d" % (ord(c), len(idx_lines), len(places[c])))
        for item in sorted(places[c]):
            idx_lines.append("%d\t%d\t%d" % (item, len(pdx), len(places[c][item])))
            pdx += (" ".join(map(str, places[c][item])) + "\n").encode()
    write(book_dir, "JSearch.hdx", ("\n".join(hdx_lines) + "\n").encode())
    write(book_dir, "JSearch.idx", ("\n".join(idx_lines) + "\n").encode())
    write(book_dir, "JSearch.pdx", pdx)
    write(book_dir, "JIndex.idx", ("\n".join(idx_rows) + "\n").encode())
    write(book_dir, "JIndex.jat", index_dat)

    # dictionaries, as they are
    dic = os.path.join(src, "dicdata")
    for name in os.listdir(dic) if os.path.isdir(dic) else []:
        shutil.copy(os.path.join(dic, name), os.path.join(card, "samhung", "dicdata", name))


def write(folder, name, data):
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)


main()
