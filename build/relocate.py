#!/usr/bin/env python3
"""Rewrites a Kotlin compiler plugin built for kotlin-compiler-embeddable (IntelliJ classes relocated
under org.jetbrains.kotlin.com.intellij) so that it runs in kotlin-compiler, which kotlin-maven-plugin
uses (IntelliJ classes under com.intellij). Only kotlin-parcelize-compiler needs it: the other
plugins are published for both. Usage: relocate.py IN.jar OUT.jar"""
import struct, sys, zipfile

OLD, NEW = b"org/jetbrains/kotlin/com/intellij/", b"com/intellij/"
OLD_DOT, NEW_DOT = b"org.jetbrains.kotlin.com.intellij.", b"com.intellij."
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def relocate_class(data):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length].replace(OLD, NEW).replace(OLD_DOT, NEW_DOT)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            out += data[pos:pos + 1 + SIZES[tag]]
            pos += 1 + SIZES[tag]
        i += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], "w", zipfile.ZIP_DEFLATED) as dst:
    for item in src.infolist():
        data = src.read(item.filename)
        if item.filename.endswith(".class"):
            data = relocate_class(data)
        elif item.filename.startswith("META-INF/services/"):
            data = data.replace(OLD_DOT, NEW_DOT)
        dst.writestr(item.filename, data)
