/*
 * Builds a script block in memory. section opens a new section, and every later label, u8, u16,
 * u32, op and str call writes into the newest one, so section must come first; otherwise code()
 * asks for index -1 and throws. build then writes the count, the names, the position table and
 * each section's labels and code in that order. It computes each section's start and size from
 * what was gathered.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assembles a script block as ScriptRunner.loadTrack reads it: a section count, the
 * newline-terminated names, a (start, size) entry per section, then each section's label table and
 * code. All numbers are big-endian; a string is a u16 byte count and UTF-8.
 */
public final class ScriptBlock {
    /**
     * These three lists run in parallel: index i holds section i's name, its label offsets and its
     * code bytes.
     */
    private final List<String> names = new ArrayList<>();
    private final List<int[]> labels = new ArrayList<>();
    private final List<ByteArrayOutputStream> codes = new ArrayList<>();

    private ByteArrayOutputStream code() {
        return codes.get(codes.size() - 1);
    }

    public ScriptBlock section(String name) {
        names.add(name);
        labels.add(new int[0]);
        codes.add(new ByteArrayOutputStream());
        return this;
    }

    /** Label n points at the next opcode. */
    public ScriptBlock label(int n) {
        // If the table is too short it grows to n + 1 entries; any skipped entries stay 0.
        int[] table = labels.get(labels.size() - 1);
        if (table.length <= n) {
            table = Arrays.copyOf(table, n + 1);
            labels.set(labels.size() - 1, table);
        }
        // The label stores the offset within its section's code, so after op(10).u16(60), which is
        // 4 bytes, the next label is 4.
        table[n] = code().size();
        return this;
    }

    public ScriptBlock u8(int v) {
        // ByteArrayOutputStream keeps only the low 8 bits, so u16(0x1234) writes 0x12 then 0x34,
        // and u16(-1) writes 0xFF 0xFF.
        code().write(v);
        return this;
    }

    public ScriptBlock u16(int v) {
        return u8(v >> 8).u8(v);
    }

    public ScriptBlock u32(int v) {
        // The unsigned shift keeps the top half as is, and u16 drops everything above 16 bits
        // anyway.
        return u16(v >>> 16).u16(v);
    }

    public ScriptBlock op(int opcode) {
        return u16(opcode);
    }

    public ScriptBlock str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters.
        u16(b.length);
        code().write(b, 0, b.length);
        return this;
    }

    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is a single byte, so it only holds up to 255 sections.
        out.write(names.size());
        for (String name : names) {
            byte[] b = name.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(10);
        }
        // A body lies at (end of the names) + start - 1, so the first starts just after the table.
        int start = names.size() * 6 + 1;
        for (int i = 0; i < names.size(); i++) {
            // A section's size is its 2-byte label count, 2 bytes per label and its code, so 2
            // labels and 10 code bytes give 16.
            int size = 2 + labels.get(i).length * 2 + codes.get(i).size();
            write(out, start, 4);
            write(out, size, 2);
            start += size;
        }
        for (int i = 0; i < names.size(); i++) {
            // Label offsets are written as u16, so offsets past 65535 lose their top bits.
            write(out, labels.get(i).length, 2);
            for (int offset : labels.get(i)) {
                write(out, offset, 2);
            }
            byte[] b = codes.get(i).toByteArray();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            // Writes the bytes most significant first; each write keeps the low 8 bits of the
            // shifted value.
            out.write(v >> (8 * i));
        }
    }
}
