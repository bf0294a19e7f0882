/*
 * Turns the text specs beside it into the binary resource banks the MIDlet reads. main walks
 * art.txt line by line: an "a" line writes one silent sound file per id, and any other line builds
 * a list of flat PNG images, checks it against the declared segment size and writes it as a bank
 * named by its first word. For the "r" bank the images are wrapped by data, which adds the tables
 * and texts from characters.txt, events.txt, stocks.txt, catalog.txt, help.txt and guide.txt.
 * Every spec read goes through lines, which resolves names against src, so main must set src
 * first. Out collects each binary layout in memory before it is written.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: packs the MIDlet's resources (/l /r /s /f /b and the sounds /a<id>) from the readable
 * files beside it. Usage: java Pack.java <this folder> <output folder>.
 */
public class Pack {

    /**
     * Folder holding the readable specs; set once by main and used by lines for every spec file.
     */
    static Path src;

    public static void main(String[] args) throws Exception {
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Each art.txt line is "<bank> <segment> <spec>...", or "a <id>..." for sounds; the bank
        // name is also the output file name, so a repeated name overwrites the earlier file.
        for (String line : lines("art.txt")) {
            String[] words = line.split(" ");
            List<byte[]> entries = new ArrayList<>();
            if (words[0].equals("a")) {
                for (int i = 1; i < words.length; i++) {
                    int id = Integer.parseInt(words[i]);
                    // Ids below 100 get the silent MIDI, the rest the silent WAV; both go to files
                    // named a<id>.
                    Files.write(out.resolve("a" + id), id < 100 ? midi() : wav());
                }
                continue;
            }
            for (int i = 2; i < words.length; i++) {
                // A spec may end in *n to stand for n copies: "8x8#ff0000*3" adds three identical
                // images, and with no star it adds one.
                String[] repeat = words[i].split("\\*");
                for (int n = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; n > 0; n--) {
                    entries.add(png(repeat[0]));
                }
            }
            int segment = Integer.parseInt(words[1]);
            // A segment of 0 or less skips the check; otherwise the count after expanding repeats
            // must match exactly, so "4x4 4x4*2" against segment 2 fails with 3 images.
            if (segment > 0 && entries.size() != segment) {
                throw new IllegalStateException(words[0] + ": " + entries.size() + " images, segment " + segment);
            }
            // Only the r bank gets its images wrapped with the tables and texts; every other bank
            // holds just the images.
            if (words[0].equals("r")) {
                entries = data(entries);
            }
            Files.write(out.resolve(words[0]), bank(entries));
        }
    }

    static List<String> lines(String name) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            // Empty lines and lines starting with # are dropped before any caller sees them, so
            // indices into the result count data lines only.
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** u8 count, count x s32 offsets, then the entries back to back; the last offset is the end. */
    static byte[] bank(List<byte[]> entries) throws Exception {
        Out out = new Out();
        // The count byte is the number of offsets, one more than the entries, because the end
        // offset is stored too: entries of 10 and 20 bytes give count 3, offsets 0, 10, 30, then
        // 30 bytes of data. writeByte keeps only the low eight bits, so the count holds up to 255
        // offsets.
        out.writeByte(entries.size() + 1);
        int offset = 0;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        out.writeInt(offset);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return out.bytes();
    }

    /** "WxH#rrggbb": a flat image, transparent without a colour. */
    static byte[] png(String spec) throws Exception {
        // Splitting on x or # gives width, height and an optional hex colour: "16x8#00ff00" is
        // three parts, "16x8" is two.
        String[] parts = spec.split("[x#]");
        BufferedImage image = new BufferedImage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                BufferedImage.TYPE_INT_ARGB);
        // A fresh TYPE_INT_ARGB image is all zero, which is fully transparent, so only a coloured
        // spec needs filling; Color(int) ignores alpha bits, so the fill is opaque.
        if (parts.length > 2) {
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(parts[2], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** The sections of /r in the order GameScreen.loadData reads them; fonts are the given images. */
    static List<byte[]> data(List<byte[]> fonts) throws Exception {
        List<byte[]> sections = new ArrayList<>();
        List<String> characters = lines("characters.txt");
        List<String> events = lines("events.txt");
        List<String> stocks = lines("stocks.txt");
        // model holds a u8 count, then a short (the year) and an int (the start cash) per
        // character, the layout GameModel.init reads back.
        Out model = new Out();
        model.writeByte(characters.size());
        // ui takes three texts per character, so GameModel finds character i's first text at line
        // i * 3.
        List<String> ui = new ArrayList<>();
        // stats is filled in two passes, the character rows here and the stock rows after the
        // events, which is why it is the last section added.
        Out stats = new Out();
        stats.writeByte(characters.size());
        for (String line : characters) {
            String[] f = line.split("\t");
            model.writeShort(Integer.parseInt(f[0]));
            model.writeInt(Integer.parseInt(f[1]));
            stats.writeShort(Integer.parseInt(f[0]));
            stats.writeShort(Integer.parseInt(f[2]));
            ui.add(f[3]);
            ui.add(f[4]);
            ui.add(f[5]);
        }
        sections.add(model.bytes());
        // The fonts follow the model section, one section each, in art.txt order.
        sections.addAll(fonts);
        List<String> catalog = new ArrayList<>();
        for (String line : lines("catalog.txt")) {
            String[] f = line.split("\t");
            // Each catalog line gives two text lines, its first and second tab fields, in that
            // order.
            catalog.add(f[0]);
            catalog.add(f[1]);
        }
        sections.add(text(catalog));
        sections.add(text(ui));
        sections.add(text(lines("help.txt")));
        // The scroll looks one record ahead, so a last record of no character's year ends the list.
        events.add("0\t1\t1\t");
        List<String> eventTexts = new ArrayList<>();
        Out records = new Out();
        // The record count byte includes the closing record just added.
        records.writeByte(events.size());
        for (String line : events) {
            // The -1 limit keeps trailing empty fields, which the closing record needs: its text
            // field is empty and would otherwise be dropped, leaving no f[3].
            String[] f = line.split("\t", -1);
            records.writeShort(Integer.parseInt(f[0]));
            records.writeByte(Integer.parseInt(f[1]));
            records.writeByte(Integer.parseInt(f[2]));
            eventTexts.add(f[3]);
        }
        sections.add(text(eventTexts));
        sections.add(records.bytes());
        List<String> extra = new ArrayList<>();
        // The stock count is a short written after the character rows already in stats.
        stats.writeShort(stocks.size());
        for (String line : stocks) {
            String[] f = line.split("\t");
            // Stock names come first in extra and the guide line last, so GameModel reads a stock
            // name at its tier index and the guide at lineCount - 1.
            extra.add(f[0]);
            stats.writeShort(Integer.parseInt(f[1]));
            stats.writeShort(Integer.parseInt(f[2]));
            stats.writeInt(Integer.parseInt(f[3]));
            stats.writeInt(Integer.parseInt(f[4]));
        }
        extra.add(lines("guide.txt").get(0));
        sections.add(text(extra));
        sections.add(stats.bytes());
        return sections;
    }

    /** TextLines: u16 line count, a u8 length in chars a line, s32 byte count, UTF-8. */
    static byte[] text(List<String> lines) throws Exception {
        Out out = new Out();
        StringBuilder all = new StringBuilder();
        out.writeShort(lines.size());
        for (String line : lines) {
            // Lengths count UTF-16 chars, not bytes: "新手指南" counts 4 here but takes 12 UTF-8
            // bytes, and only the total written after the lengths counts bytes. A line over 255
            // chars cannot fit its length byte, so it stops the build.
            if (line.length() > 255) {
                throw new IllegalStateException("line over 255 chars: " + line);
            }
            out.writeByte(line.length());
            all.append(line);
        }
        byte[] utf8 = all.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
        return out.bytes();
    }

    /** Half a second of silence: one track whose only event ends it 96 ticks in. */
    static byte[] midi() {
        // Standard MIDI: a 6-byte header of format 0, one track and 96 ticks per quarter note,
        // then a 4-byte track holding a 96-tick delta and the FF 2F 00 end-of-track event.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }

    /** A tenth of a second of silence, 8 kHz 8-bit mono PCM. */
    static byte[] wav() throws Exception {
        Out out = new Out();
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian while WAV fields are little-endian, hence every
        // reverseBytes; the RIFF size is the 36 header bytes after it plus the 800 data bytes.
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        // Sample rate and byte rate are both 8000, since each sample is one byte of one channel.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        // 800 samples at 8000 Hz make a tenth of a second; 0x80 is the midpoint of unsigned 8-bit
        // PCM, so the data is silence.
        for (int i = 0; i < 800; i++) {
            out.writeByte(0x80);
        }
        return out.bytes();
    }

    /**
     * A DataOutputStream over an in-memory buffer; DataOutputStream does not buffer on its own, so
     * bytes() sees every write without a flush.
     */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
