// The placeholder-data generator, not original content: it writes the resource pack
// (segarally.spg), its external files and the texts files (cUItext_<lang>.bin) from the plain inputs
// pack.txt and texts_<lang>.txt next to it. Images are one-colour PNGs, fonts plain glyph cells,
// models and materials the smallest M3G files, sounds silent, the track a circle.
package datagen;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Usage: java datagen.PackGenerator OUTPUT_DIR [INPUT_DIR]. OUTPUT_DIR receives the files that go
 * to /res/ in the jar; INPUT_DIR (default stubs/datagen) holds pack.txt and texts_<lang>.txt.
 * <p>
 * pack.txt: one entry per line, "offset key name kind parameters", with the key as 8 hex digits;
 * the list key of an entry is (offset << 32) | key. An entry is written inline when it fits before
 * the next entry, otherwise (or when the line ends in "ext") as an external entry: type | 0x80, the
 * file length and a two-character path under /res/.
 */
public class PackGenerator {
	static final String PACK = "segarally.spg";
	static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
	static final int TEXT_COUNT = 174;

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		File in = new File(args.length > 1 ? args[1] : "stubs/datagen");
		out.mkdirs();

		List<String[]> lines = new ArrayList<String[]>();
		for (String line : readLines(new File(in, "pack.txt"))) {
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (line.length() > 0) {
				lines.add(line.split("\\s+"));
			}
		}

		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		int externals = 0;
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i);
			int offset = Integer.parseInt(f[0]);
			int key = (int) Long.parseLong(f[1], 16);
			boolean ext = f[f.length - 1].equals("ext");
			String[] p = new String[f.length - 4 - (ext ? 1 : 0)];
			System.arraycopy(f, 4, p, 0, p.length);
			int type = typeOf(f[3]);
			byte[] payload = payload(f[3], p);
			int limit = i + 1 < lines.size() ? Integer.parseInt(lines.get(i + 1)[0]) : Integer.MAX_VALUE;
			if (pack.size() > offset) {
				throw new IOException(f[2] + ": offset " + offset + " overlaps the entry before");
			}
			while (pack.size() < offset) {
				pack.write(0);
			}

			if (!ext && offset + 9 + payload.length <= limit) {
				writeInt(pack, payload.length);
				writeInt(pack, key);
				pack.write(type);
				pack.write(payload);
			} else {
				String path = Integer.toString(36 * 36 + externals++, 36).substring(1);
				writeInt(pack, 4 + path.length());
				writeInt(pack, key);
				pack.write(type | 0x80);
				writeInt(pack, payload.length);
				pack.write(path.getBytes("ISO-8859-1"));
				write(new File(out, path), payload);
			}
			if (pack.size() > limit) {
				throw new IOException(f[2] + ": entry runs past the next offset " + limit);
			}
		}
		write(new File(out, PACK), pack.toByteArray());
		System.out.println(PACK + ": " + lines.size() + " entries (" + externals + " external), " + pack.size() + " bytes");

		for (int l = 0; l < LANGUAGES.length; l++) {
			List<String> texts = readLines(new File(in, "texts_" + LANGUAGES[l] + ".txt"));
			if (texts.size() != TEXT_COUNT) {
				throw new IOException("texts_" + LANGUAGES[l] + ".txt holds " + texts.size() + " lines, not " + TEXT_COUNT);
			}
			ByteArrayOutputStream bin = new ByteArrayOutputStream();
			for (String text : texts) {
				byte[] bytes = text.getBytes("ISO-8859-1");
				bin.write(bytes.length);
				bin.write(bytes.length >> 8);
				bin.write(bytes);
			}
			write(new File(out, "cUItext_" + LANGUAGES[l] + ".bin"), bin.toByteArray());
		}
	}

	static int typeOf(String kind) throws IOException {
		if (kind.equals("image")) {
			return 1;
		} else if (kind.equals("blob") || kind.equals("pngpart") || kind.equals("pngtail") || kind.equals("sound") || kind.equals("track")) {
			return 2;
		} else if (kind.equals("node")) {
			return 5;
		} else if (kind.equals("font")) {
			return 11;
		} else if (kind.equals("material")) {
			return 12;
		}
		throw new IOException("unknown kind " + kind);
	}

	static byte[] payload(String kind, String[] p) throws IOException {
		if (kind.equals("image") && p.length > 3) {
			// image W H RRGGBB RRGGBB: the left half in the first colour, the right half in the second
			int w = num(p[0]);
			int[] argb = new int[w * num(p[1])];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = 0xFF000000 | hex(p[i % w < w / 2 ? 2 : 3]);
			}
			return Png.of(w, num(p[1]), argb).bytes();
		} else if (kind.equals("image")) {
			// image W H RRGGBB
			return Png.solid(num(p[0]), num(p[1]), hex(p[2])).bytes();
		} else if (kind.equals("pngpart")) {
			// pngpart RRGGBB: the palette shared by the pngtail entries of that colour
			return Png.solid(1, 1, hex(p[0])).palette;
		} else if (kind.equals("pngtail")) {
			// pngtail W H RRGGBB: image data and end, then signature and header (see combineImages)
			Png png = Png.solid(num(p[0]), num(p[1]), hex(p[2]));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(png.data);
			b.write(png.head);
			return b.toByteArray();
		} else if (kind.equals("font")) {
			return font(num(p[0]), num(p[1]), num(p[2]), hex(p[3]));
		} else if (kind.equals("sound")) {
			return silentMidi(num(p[0]));
		} else if (kind.equals("track")) {
			return track(num(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), p);
		} else if (kind.equals("node")) {
			return M3g.node(p);
		} else if (kind.equals("material")) {
			return M3g.material(num(p[0]), hex(p[1]));
		}
		throw new IOException("unknown kind " + kind);
	}

	/**
	 * Type 11: int32 table size in bytes, the unpacked frame table (count, then x, y, width, height,
	 * anchor x, anchor y per frame), then a sheet of cells, 16 per row. Glyph 0 (space) is blank;
	 * every other cell is filled but for its last column and its last three rows.
	 */
	static byte[] font(int cw, int ch, int count, int rgb) throws IOException {
		int columns = 16;
		int rows = (count + columns - 1) / columns;
		int w = columns * cw;
		int h = rows * ch;
		int[] argb = new int[w * h];
		for (int g = 1; g < count; g++) {
			int x0 = g % columns * cw;
			int y0 = g / columns * ch;
			for (int y = 0; y < ch - 3; y++) {
				for (int x = 0; x < cw - 1; x++) {
					argb[(y0 + y) * w + x0 + x] = 0xFF000000 | rgb;
				}
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(2 * (1 + 6 * count));
		d.writeShort(count);
		for (int g = 0; g < count; g++) {
			d.writeShort(g % columns * cw);
			d.writeShort(g / columns * ch);
			d.writeShort(cw);
			d.writeShort(ch);
			d.writeShort(0);
			d.writeShort(0);
		}
		d.write(Png.of(w, h, argb).bytes());
		return b.toByteArray();
	}

	/**
	 * A Standard MIDI File (format 0, one track, 96 ticks a quarter note at the default 120 bpm)
	 * that holds no note: a rest of ms, then the end of the track.
	 */
	static byte[] silentMidi(int ms) throws IOException {
		int ticks = ms * 96 / 500;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(5);
		// The delta time as a two-byte variable-length quantity, so below 16384 ticks.
		d.write(0x80 | ticks >> 7);
		d.write(ticks & 0x7F);
		d.write(new byte[] {(byte) 0xFF, 0x2F, 0});
		return b.toByteArray();
	}

	/**
	 * The track record as RibbonTrack reads it (big-endian): one byte, the width (float), four
	 * bytes, then the point table (int32 length, x y z floats per point), an empty block (int32
	 * length 0) and the event block (int32 length, then per event an int32 segment, a count of 1,
	 * an int32 type and the body Player2.loadEvents reads: 2 bytes for types 1 and 3, 1 byte for
	 * type 2). The points go round a flat circle; the events are p[3...] as SEGMENT:TYPE:VALUE.
	 */
	static byte[] track(int points, float radius, float width, String[] p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		d.writeFloat(width);
		d.writeInt(0);
		d.writeInt(12 * points);
		for (int i = 0; i < points; i++) {
			double a = 2 * Math.PI * i / points;
			d.writeFloat((float) (radius * Math.cos(a)));
			d.writeFloat(0.0F);
			d.writeFloat((float) (radius * Math.sin(a)));
		}
		d.writeInt(0);
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		DataOutputStream events = new DataOutputStream(e);
		for (int i = 3; i < p.length; i++) {
			String[] event = p[i].split(":");
			int type = num(event[1]);
			events.writeInt(num(event[0]));
			events.writeByte(1);
			events.writeInt(type);
			if (type == 2) {
				events.writeByte(num(event[2]));
			} else {
				events.writeShort(num(event[2]));
			}
		}
		d.writeInt(e.size());
		d.write(e.toByteArray());
		return b.toByteArray();
	}

	/**
	 * PNG with a palette (bit depth 1 to 8 by colour count) and tRNS when a colour has alpha,
	 * kept as three parts: signature and IHDR, PLTE and tRNS, IDAT and IEND.
	 */
	static final class Png {
		byte[] head;
		byte[] palette;
		byte[] data;

		static Png solid(int w, int h, int rgb) throws IOException {
			int[] argb = new int[w * h];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = 0xFF000000 | rgb;
			}
			return of(w, h, argb);
		}

		static Png of(int w, int h, int[] argb) throws IOException {
			List<Integer> colours = new ArrayList<Integer>();
			byte[] index = new byte[argb.length];
			for (int i = 0; i < argb.length; i++) {
				int c = colours.indexOf(argb[i]);
				if (c < 0) {
					c = colours.size();
					colours.add(argb[i]);
				}
				index[i] = (byte) c;
			}
			int depth = colours.size() <= 2 ? 1 : colours.size() <= 4 ? 2 : colours.size() <= 16 ? 4 : 8;
			Png png = new Png();

			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(depth);
			ihdr.write(3);
			ihdr.write(0);
			ihdr.write(0);
			ihdr.write(0);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			head.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
			chunk(head, "IHDR", ihdr.toByteArray());
			png.head = head.toByteArray();

			byte[] plte = new byte[3 * colours.size()];
			byte[] trns = new byte[colours.size()];
			boolean alpha = false;
			for (int c = 0; c < colours.size(); c++) {
				int v = colours.get(c);
				plte[3 * c] = (byte) (v >> 16);
				plte[3 * c + 1] = (byte) (v >> 8);
				plte[3 * c + 2] = (byte) v;
				trns[c] = (byte) (v >>> 24);
				alpha |= (v >>> 24) != 0xFF;
			}
			ByteArrayOutputStream pal = new ByteArrayOutputStream();
			chunk(pal, "PLTE", plte);
			if (alpha) {
				chunk(pal, "tRNS", trns);
			}
			png.palette = pal.toByteArray();

			int rowBytes = (w * depth + 7) / 8;
			byte[] raw = new byte[h * (1 + rowBytes)];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int bit = x * depth;
					raw[y * (1 + rowBytes) + 1 + bit / 8] |= (index[y * w + x] & 0xFF) << (8 - depth - bit % 8);
				}
			}
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				z.write(buf, 0, deflater.deflate(buf));
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			chunk(data, "IDAT", z.toByteArray());
			chunk(data, "IEND", new byte[0]);
			png.data = data.toByteArray();
			return png;
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(head);
			b.write(palette);
			b.write(data);
			return b.toByteArray();
		}

		static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
			byte[] t = type.getBytes("ISO-8859-1");
			CRC32 crc = new CRC32();
			crc.update(t);
			crc.update(data);
			writeInt(out, data.length);
			out.write(t);
			out.write(data);
			writeInt(out, (int) crc.getValue());
		}
	}

	/**
	 * The smallest M3G files (JSR-184 file format: little-endian, uncompressed sections, the header
	 * alone in the first section): nodes and materials.
	 */
	static final class M3g {
		final ByteArrayOutputStream objects = new ByteArrayOutputStream();
		/** Index 1 is the header; the objects follow from 2. */
		int next = 2;

		/**
		 * node [gID | mID]...: a Group whose children are Groups (g) or Meshes (m) with those user
		 * IDs; the Meshes share one quad and an empty Appearance.
		 */
		static byte[] node(String[] children) throws IOException {
			M3g f = new M3g();
			int quad = 0;
			int appearance = 0;
			int[] refs = new int[children.length];
			for (int i = 0; i < children.length; i++) {
				int id = Integer.parseInt(children[i].substring(1));
				if (children[i].charAt(0) == 'g') {
					refs[i] = f.group(9, id, new int[0]);
				} else {
					if (quad == 0) {
						quad = f.quad();
						appearance = f.appearance(0, 0, 0);
					}
					refs[i] = f.mesh(id, quad, appearance);
				}
			}
			f.group(9, 0, refs);
			return f.file();
		}

		/**
		 * A World whose child 0 is a Mesh with an Appearance: a texture of one colour, a
		 * CompositingMode and a PolygonMode.
		 */
		static byte[] material(int size, int rgb) throws IOException {
			M3g f = new M3g();
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			f.object3D(d, 0);
			d.write(99);
			d.write(0);
			writeIntLE(d, size);
			writeIntLE(d, size);
			writeIntLE(d, 0);
			writeIntLE(d, 3 * size * size);
			for (int i = 0; i < size * size; i++) {
				d.write(rgb >> 16);
				d.write(rgb >> 8);
				d.write(rgb);
			}
			int image = f.add(10, d);

			d = new ByteArrayOutputStream();
			f.object3D(d, 0);
			d.write(0);
			d.write(0);
			writeIntLE(d, image);
			d.write(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
			d.write(227);
			d.write(241);
			d.write(241);
			d.write(208);
			d.write(210);
			int texture = f.add(17, d);

			d = new ByteArrayOutputStream();
			f.object3D(d, 0);
			d.write(new byte[] {1, 1, 1, 1});
			d.write(68);
			d.write(0);
			writeIntLE(d, 0);
			writeIntLE(d, 0);
			int compositing = f.add(6, d);

			d = new ByteArrayOutputStream();
			f.object3D(d, 0);
			d.write(160);
			d.write(165);
			d.write(168);
			d.write(new byte[] {0, 0, 0});
			int polygon = f.add(8, d);

			int mesh = f.mesh(0, f.quad(), f.appearance(compositing, polygon, texture));
			f.group(22, 0, new int[] {mesh});
			return f.file();
		}

		void object3D(ByteArrayOutputStream d, int userID) {
			writeIntLE(d, userID);
			writeIntLE(d, 0);
			writeIntLE(d, 0);
		}

		void node(ByteArrayOutputStream d, int userID) {
			object3D(d, userID);
			d.write(0);
			d.write(0);
			d.write(1);
			d.write(1);
			d.write(255);
			writeIntLE(d, -1);
			d.write(0);
		}

		/**
		 * A Group (9) or World (22).
		 */
		int group(int type, int userID, int[] children) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			node(d, userID);
			writeIntLE(d, children.length);
			for (int i = 0; i < children.length; i++) {
				writeIntLE(d, children[i]);
			}
			if (type == 22) {
				writeIntLE(d, 0);
				writeIntLE(d, 0);
			}
			return add(type, d);
		}

		/**
		 * Four corners at (+-1, 0, +-1) and one triangle strip: returns the VertexBuffer; the strip
		 * array follows it.
		 */
		int quad() {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			object3D(d, 0);
			d.write(2);
			d.write(3);
			d.write(0);
			d.write(4);
			d.write(0);
			short[] corners = {-1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1};
			for (int i = 0; i < corners.length; i++) {
				d.write(corners[i]);
				d.write(corners[i] >> 8);
			}
			int positions = add(20, d);

			d = new ByteArrayOutputStream();
			object3D(d, 0);
			writeIntLE(d, -1);
			writeIntLE(d, positions);
			writeIntLE(d, 0);
			writeIntLE(d, 0);
			writeIntLE(d, 0);
			writeIntLE(d, Float.floatToIntBits(1.0F));
			writeIntLE(d, 0);
			writeIntLE(d, 0);
			writeIntLE(d, 0);
			int buffer = add(21, d);

			d = new ByteArrayOutputStream();
			object3D(d, 0);
			d.write(0);
			writeIntLE(d, 0);
			writeIntLE(d, 1);
			writeIntLE(d, 4);
			add(11, d);
			return buffer;
		}

		int appearance(int compositing, int polygon, int texture) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			object3D(d, 0);
			d.write(0);
			writeIntLE(d, compositing);
			writeIntLE(d, 0);
			writeIntLE(d, polygon);
			writeIntLE(d, 0);
			writeIntLE(d, texture == 0 ? 0 : 1);
			if (texture != 0) {
				writeIntLE(d, texture);
			}
			return add(3, d);
		}

		/**
		 * The strip array of a quad is the object after its VertexBuffer.
		 */
		int mesh(int userID, int quad, int appearance) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			node(d, userID);
			writeIntLE(d, quad);
			writeIntLE(d, 1);
			writeIntLE(d, quad + 1);
			writeIntLE(d, appearance);
			return add(14, d);
		}

		int add(int type, ByteArrayOutputStream data) {
			objects.write(type);
			writeIntLE(objects, data.size());
			objects.write(data.toByteArray(), 0, data.size());
			return next++;
		}

		byte[] file() throws IOException {
			byte[] rest = section(objects.toByteArray());
			// Header: version 1.0, no external references, file size twice, empty authoring field
			int size = 12 + 13 + 17 + rest.length;
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			h.write(0);
			writeIntLE(h, 12);
			h.write(1);
			h.write(0);
			h.write(0);
			writeIntLE(h, size);
			writeIntLE(h, size);
			h.write(0);
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(new byte[] {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A});
			f.write(section(h.toByteArray()));
			f.write(rest);
			return f.toByteArray();
		}

		static byte[] section(byte[] objects) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.write(0);
			writeIntLE(s, 13 + objects.length);
			writeIntLE(s, objects.length);
			s.write(objects, 0, objects.length);
			Adler32 adler = new Adler32();
			adler.update(s.toByteArray());
			writeIntLE(s, (int) adler.getValue());
			return s.toByteArray();
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static int hex(String s) {
		return Integer.parseInt(s, 16);
	}

	static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	static void writeIntLE(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	static List<String> readLines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		try {
			for (String line; (line = r.readLine()) != null;) {
				lines.add(line);
			}
		} finally {
			r.close();
		}
		return lines;
	}

	static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
