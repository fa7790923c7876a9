// Stand-in for the JSR-184 class Loader (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a PNG image (one Image2D, RGBA when the PNG has alpha) or an M3G file. Of the M3G file
 * format it reads uncompressed sections (checksums are not checked) holding these object types:
 * 0 Header, 3 Appearance, 4 Background, 6 CompositingMode, 8 PolygonMode, 9 Group, 10 Image2D,
 * 11 TriangleStripArray, 14 Mesh, 17 Texture2D, 20 VertexArray, 21 VertexBuffer and 22 World,
 * without animation tracks or external references. Other types throw an IOException.
 * The data may go on past the file: the header's total file size ends it.
 */
public class Loader {
	private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

	private final byte[] data;
	private int pos;
	/** Index 0 is null, index 1 the header (null here), then the objects in file order. */
	private final Vector objects = new Vector();
	private final Hashtable referenced = new Hashtable();

	private Loader(byte[] data, int pos) {
		this.data = data;
		this.pos = pos;
	}

	/**
	 * Returns the root objects: those that no other object in the file refers to, in file order.
	 */
	public static Object3D[] load(byte[] data, int offset) throws IOException {
		// Bad offsets and a null array end up as IOException here, because every RuntimeException
		// is rewrapped; M3G's Loader instead throws NullPointerException for null data and
		// IndexOutOfBoundsException for an offset outside the array.
		try {
			if (data[offset] == (byte) 0x89 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G') {
				return new Object3D[] {loadPNG(data, offset)};
			}
			for (int i = 0; i < IDENTIFIER.length; i++) {
				if (data[offset + i] != IDENTIFIER[i]) {
					throw new IOException("neither PNG nor M3G data");
				}
			}
			return new Loader(data, offset + IDENTIFIER.length).readFile(offset);
		} catch (RuntimeException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Walks the chunks up to IEND to find where the image ends.
	 */
	private static Image2D loadPNG(byte[] data, int offset) {
		int p = offset + 8;
		boolean alpha = false;
		int type;
		do {
			int length = readIntBE(data, p);
			type = readIntBE(data, p + 4);
			if (type == 0x49484452) {
				// IHDR: colour types 4 and 6 carry alpha
				alpha = (data[p + 17] & 4) != 0;
			} else if (type == 0x74524E53) {
				// tRNS
				alpha = true;
			}
			p += length + 12;
		} while (type != 0x49454E44);
		Image image = Image.createImage(data, offset, p - offset);
		return new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, image);
	}

	private static int readIntBE(byte[] data, int p) {
		return (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
	}

	private Object3D[] readFile(int start) throws IOException {
		objects.addElement(null);
		int end = start;
		do {
			int section = pos;
			if (readByte() != 0) {
				throw new IOException("compressed section");
			}
			int sectionLength = readInt();
			int objectsLength = readInt();
			int objectsEnd = pos + objectsLength;
			while (pos < objectsEnd) {
				int type = readByte();
				int length = readInt();
				int next = pos + length;
				if ((type == 0) != (objects.size() == 1)) {
					throw new IOException("the header must be the first object");
				}
				if (type == 0) {
					end = start + readHeader();
				}
				objects.addElement(type == 0 ? null : readObject(type));
				if (pos != next) {
					throw new IOException("object " + (objects.size() - 1) + " has the wrong length");
				}
			}
			pos = section + sectionLength;
		} while (pos < end);

		Vector roots = new Vector();
		for (int i = 2; i < objects.size(); i++) {
			if (!referenced.containsKey(objects.elementAt(i))) {
				roots.addElement(objects.elementAt(i));
			}
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	/**
	 * Returns the total file size.
	 */
	private int readHeader() throws IOException {
		pos += 2;
		if (readBoolean()) {
			throw new IOException("external references");
		}
		int totalFileSize = readInt();
		readInt();
		while (data[pos++] != 0) {
		}
		return totalFileSize;
	}

	private Object3D readObject(int type) throws IOException {
		switch (type) {
			case 3: {
				Appearance appearance = new Appearance();
				appearance.userID = readObject3D();
				// The layer, the fog and the material are read and dropped, unlike M3G's Loader,
				// which sets them on the Appearance; the fog and material still count as
				// referenced, so they are not returned as roots.
				readByte();
				appearance.compositingMode = (CompositingMode) readRef();
				readRef();
				appearance.polygonMode = (PolygonMode) readRef();
				readRef();
				int count = readInt();
				for (int i = 0; i < count; i++) {
					appearance.textures[i] = (Texture2D) readRef();
				}
				return appearance;
			}
			case 4: {
				Background background = new Background();
				background.userID = readObject3D();
				int rgba = readIntBE(data, pos);
				pos += 4;
				background.color = rgba << 24 | rgba >>> 8;
				// The background image, its image modes, crop rectangle and depth-clear flag are
				// skipped, whereas M3G's Loader keeps them on the Background.
				readRef();
				pos += 2 + 16 + 1;
				background.colorClearEnabled = readBoolean();
				return background;
			}
			case 6: {
				CompositingMode mode = new CompositingMode();
				mode.userID = readObject3D();
				mode.depthTestEnabled = readBoolean();
				mode.depthWriteEnabled = readBoolean();
				// Colour write, blending and the two depth offset floats are skipped here and
				// below, where M3G's Loader keeps them.
				readBoolean();
				mode.alphaWriteEnabled = readBoolean();
				readByte();
				mode.alphaThreshold = readByte() / 255.0F;
				pos += 8;
				return mode;
			}
			case 8: {
				PolygonMode mode = new PolygonMode();
				mode.userID = readObject3D();
				// Culling, shading, winding and the two lighting flags are skipped rather than
				// stored as M3G's Loader does.
				pos += 5;
				mode.perspectiveCorrectionEnabled = readBoolean();
				return mode;
			}
			case 9: {
				Group group = new Group();
				readGroup(group);
				return group;
			}
			case 10: {
				int userID = readObject3D();
				int format = readByte();
				boolean mutable = readBoolean();
				Image2D image = new Image2D(format, readInt(), readInt());
				image.userID = userID;
				if (!mutable) {
					skip(readInt());
					skip(readInt());
				}
				return image;
			}
			case 11: {
				int userID = readObject3D();
				int encoding = readByte();
				int first = 0;
				int[] indices = null;
				if (encoding < 128) {
					first = encoding == 0 ? readInt() : encoding == 1 ? readByte() : readShort();
				} else {
					indices = new int[readInt()];
					for (int i = 0; i < indices.length; i++) {
						indices[i] = encoding == 128 ? readInt() : encoding == 129 ? readByte() : readShort();
					}
				}
				int[] stripLengths = new int[readInt()];
				int total = 0;
				for (int i = 0; i < stripLengths.length; i++) {
					total += stripLengths[i] = readInt();
				}
				if (indices == null) {
					// implicit indices: first, first + 1, ...
					indices = new int[total];
					for (int i = 0; i < total; i++) {
						indices[i] = first + i;
					}
				}
				TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
				strips.userID = userID;
				return strips;
			}
			case 14: {
				Mesh mesh = new Mesh();
				readNode(mesh);
				mesh.vertices = (VertexBuffer) readRef();
				int count = readInt();
				mesh.submeshes = new IndexBuffer[count];
				mesh.appearances = new Appearance[count];
				for (int i = 0; i < count; i++) {
					mesh.submeshes[i] = (IndexBuffer) readRef();
					mesh.appearances[i] = (Appearance) readRef();
				}
				return mesh;
			}
			case 17: {
				Texture2D texture = new Texture2D();
				readTransformable(texture);
				texture.image = (Image2D) readRef();
				pos += 3;
				texture.blending = readByte();
				pos += 4;
				return texture;
			}
			case 20: {
				int userID = readObject3D();
				int size = readByte();
				int components = readByte();
				int encoding = readByte();
				VertexArray array = new VertexArray(readShort(), components, size);
				array.userID = userID;
				short[] values = array.values;
				for (int i = 0; i < values.length; i++) {
					int value = size == 1 ? readByte() : readShort();
					if (encoding == 1 && i >= components) {
						// delta from the same component of the previous vertex
						value += values[i - components];
					}
					values[i] = size == 1 ? (byte) value : (short) value;
				}
				return array;
			}
			case 21: {
				VertexBuffer buffer = new VertexBuffer();
				buffer.userID = readObject3D();
				// The default vertex colour is skipped instead of being set on the buffer as in
				// M3G.
				pos += 4;
				VertexArray positions = (VertexArray) readRef();
				float[] bias = {readFloat(), readFloat(), readFloat()};
				buffer.setPositions(positions, readFloat(), bias);
				buffer.normals = (VertexArray) readRef();
				buffer.colors = (VertexArray) readRef();
				int count = readInt();
				for (int i = 0; i < count; i++) {
					VertexArray texCoords = (VertexArray) readRef();
					bias = new float[] {readFloat(), readFloat(), readFloat()};
					buffer.setTexCoords(i, texCoords, readFloat(), bias);
				}
				return buffer;
			}
			case 22: {
				World world = new World();
				readGroup(world);
				world.activeCamera = (Camera) readRef();
				world.background = (Background) readRef();
				return world;
			}
			default:
				throw new IOException("object type " + type + " is not supported");
		}
	}

	/**
	 * Returns the user ID. User parameters are skipped; animation tracks are not supported.
	 */
	private int readObject3D() throws IOException {
		int userID = readInt();
		if (readInt() != 0) {
			throw new IOException("animation tracks are not supported");
		}
		int parameters = readInt();
		for (int i = 0; i < parameters; i++) {
			readInt();
			skip(readInt());
		}
		return userID;
	}

	private void readTransformable(Transformable object) throws IOException {
		object.userID = readObject3D();
		if (readBoolean()) {
			object.setTranslation(readFloat(), readFloat(), readFloat());
			object.sx = readFloat();
			object.sy = readFloat();
			object.sz = readFloat();
			object.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
		}
		if (readBoolean()) {
			for (int i = 0; i < 16; i++) {
				object.matrix.m[i] = readFloat();
			}
		}
	}

	private void readNode(Node node) throws IOException {
		readTransformable(node);
		node.renderingEnabled = readBoolean();
		// Picking and the alpha factor are skipped, unlike M3G, which keeps them on the Node.
		pos += 2;
		node.scope = readInt();
		if (readBoolean()) {
			node.zTarget = readByte();
			node.yTarget = readByte();
			node.zReference = (Node) readRef();
			node.yReference = (Node) readRef();
		}
	}

	private void readGroup(Group group) throws IOException {
		readNode(group);
		int count = readInt();
		for (int i = 0; i < count; i++) {
			group.addChild((Node) readRef());
		}
	}

	/**
	 * An object index: 0 is null; otherwise an earlier object, which is then not a root.
	 */
	private Object3D readRef() throws IOException {
		int index = readInt();
		if (index == 0) {
			return null;
		}
		if (index < 2 || index >= objects.size()) {
			throw new IOException("bad object index " + index);
		}
		Object3D object = (Object3D) objects.elementAt(index);
		referenced.put(object, object);
		return object;
	}

	private void skip(int count) {
		pos += count;
	}

	private int readByte() {
		return data[pos++] & 0xFF;
	}

	private boolean readBoolean() throws IOException {
		int value = readByte();
		if (value > 1) {
			throw new IOException("bad boolean");
		}
		return value == 1;
	}

	private int readShort() {
		return readByte() | readByte() << 8;
	}

	private int readInt() {
		return readShort() | readShort() << 16;
	}

	private float readFloat() {
		return Float.intBitsToFloat(readInt());
	}
}
