/*
 * build reads a track resource and turns it into a road. It reads a half-width and a centerline of
 * fixed-point points, raised by a per-track height offset. From these it derives two edge points
 * per centerline point, reversed unit directions, and six side points with headings near the end.
 * It then measures the length, passes a data section to AudioSceneController.loadTrack, and loads
 * the surface, finish and road nodes with their materials under trackRoot. Arrays hold at most 275
 * points. The scratch vectors, pointSpacing and the corner arrays are static, so they are shared
 * by all builders. dispose detaches the meshes and marks the builder as not built.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TrackBuilder {

	public int segmentCount;
	public crlV4[] centerline;
	public float halfWidth;
	public int vertexCount;
	public static float pointSpacing;
	public crlV4[] edgePoints;
	public crlV4[] offsetNormals;
	public float quantizeScale;
	public float positionScale;
	public static float[] segmentAngles;
	public static crlV4[] cornerNormals;
	public crlV4[][] layers;
	public SceneNode trackRoot;
	public SceneNode finishGroup;
	public SceneNode roadGroup;
	public SceneNode roadSurface;
	public float[] lengthOut;
	public PolygonMode polygonMode;

	public static void resetPointSpacing() {
		pointSpacing = 0.0F;
	}

	private static crlV4 prevPoint = new crlV4();
	private static crlV4 curPoint = new crlV4();
	private static crlV4 tangentA = new crlV4();
	private static crlV4 nextPoint = new crlV4();

	public TrackBuilder() {

		// These static arrays are re-created by every constructor, so they hold the corner data of
		// the builder built last.
		cornerNormals = new crlV4[6];
		for (int i = 0; i < 6; i++) {
			cornerNormals[i] = new crlV4();
		}

		segmentAngles = new float[6];
		// Two edge points per centerline point.
		edgePoints = new crlV4[550];
		offsetNormals = new crlV4[275];
		layers = new crlV4[3][];
		layers[0] = new crlV4[275];
		centerline = new crlV4[275];

		for (int i = 0; i < 275; ++i) {
			centerline[i] = new crlV4();
			offsetNormals[i] = new crlV4();
			edgePoints[i << 1] = new crlV4();
			edgePoints[(i << 1) + 1] = new crlV4();
			layers[0][i] = new crlV4();
		}

		// -1 marks the builder as not built; build reads the point count only in that state, and
		// dispose sets it back.
		this.segmentCount = -1;
		this.vertexCount = -1;
		this.trackRoot = new SceneNode(false);
		this.lengthOut = new float[3];
		this.polygonMode = new PolygonMode();
		this.polygonMode.setPerspectiveCorrectionEnable(true);

	}

	/**
	 * Brings index into 0..segmentCount-1: with 100 points, -2 gives 98 and 250 gives 50.
	 * segmentCount must be positive.
	 */
	public final crlV4 wrapIndex(crlV4[] points, int index) {
		for (; index >= this.segmentCount; index -= this.segmentCount) {
			;
		}

		if (index < 0) {
			index += this.segmentCount;
		}

		return points[index];
	}

	private static final float[] heightOffsets = new float[] { 2.75F, 37.5F, 18.4F, 19.0F, 1.0F, 33.5F, 14.5F, 15.0F, -10.5F, 0.0F };

	/**
	 * Needs a prior build, since it clears the three loaded nodes; setting segmentCount back to -1
	 * makes the next build re-read the point count.
	 */
	public final void dispose() {
		Game.sceneRoot.removeChild(this.trackRoot);
		this.trackRoot.clear();
		this.finishGroup.setMaterial((Material) null);
		this.roadGroup.setMaterial((Material) null);
		this.roadSurface.setMaterial((Material) null);
		this.finishGroup = null;
		this.roadGroup = null;
		this.roadSurface = null;
		this.segmentCount = -1;
	}

	public final int build(long resourceId) {
		Game source = RallyCanvas.canvas.loadGame(resourceId);
		// Data starts one byte after dataOffset; the width field is halved, then 8 bytes are
		// skipped to reach the point block.
		int offset = source.dataOffset + 1;
		byte[] data = source.data;
		this.halfWidth = 0.5F * SceneLoader.readFixed(data, offset);
		offset += 8;
		crlV4[] points = this.centerline;
		int trackIndex = Game.race.trackIndex;
		// -1 falls back to row 9 of heightOffsets and trackResourceIds.
		if (trackIndex == -1) {
			trackIndex = 9;
		}

		// 12 bytes per point, as three 4-byte values: 1200 bytes gives 100 points, which must fit
		// the 275 slots.
		int pointBytes = SceneLoader.readIntBE(data, offset);
		if (this.segmentCount == -1) {
			this.segmentCount = pointBytes / 12;
		}

		int readPos = offset + 4;

		for (int p = 0; p < this.segmentCount; ++p) {
			crlV4 point = points[p];
			float x = SceneLoader.readFixed(data, readPos);
			readPos += 4;
			float y = SceneLoader.readFixed(data, readPos);
			readPos += 4;
			float z = SceneLoader.readFixed(data, readPos);
			readPos += 4;
			point.set(x, y + heightOffsets[trackIndex], z);
		}

		crlV4[] line = this.centerline;
		this.vertexCount = this.segmentCount << 1;
		// Seeds prevPoint so that the first edge pair sits around the last point.
		curPoint = line[this.segmentCount - 1];
		crlV4 direction = new crlV4();
		offset += pointBytes + 4;
		crlV4 side = new crlV4();

		int index;
		crlV4[] normals;
		for (index = 0; index < this.segmentCount; ++index) {
			prevPoint = curPoint;
			curPoint = line[index];
			tangentA = this.wrapIndex(line, index - 2);
			nextPoint = this.wrapIndex(line, index);
			// The direction spans two steps, from point index-2 to point index; points 10 apart
			// give a length of 20 and a pointSpacing of 10.
			crlV4.differenceInto(direction, nextPoint, tangentA);
			// pointSpacing is static and set only from the first direction while it is still zero.
			// Call resetPointSpacing to have it recomputed.
			if (pointSpacing == 0.0F) {
				pointSpacing = direction.length() / 2.0F;
			}

			direction.normalize();
			// Side is the direction turned a right angle in XZ: (0, 0, 1) gives (halfWidth, 0, 0).
			// The pair for index i lies around point i-1.
			side.x = direction.z;
			side.y = 0.0F;
			side.z = -direction.x;
			side.scale(this.halfWidth);
			this.edgePoints[index << 1].set(prevPoint);
			this.edgePoints[index << 1].addVector(side);
			this.edgePoints[(index << 1) + 1].set(prevPoint);
			this.edgePoints[(index << 1) + 1].subtractVector(side);
			int normalIndex;
			// Each reversed direction goes to the previous slot, and index 0 wraps to the last
			// slot.
			if (index <= 0) {
				this.offsetNormals[this.segmentCount - 1].set(direction);
				this.offsetNormals[this.segmentCount - 1].scale(-1.0F);
				normals = this.offsetNormals;
				normalIndex = this.segmentCount;
			} else {
				normalIndex = index;
				this.offsetNormals[index - 1].set(direction);
				this.offsetNormals[index - 1].scale(-1.0F);
				normals = this.offsetNormals;
			}

			normals[normalIndex - 1].normalize();
		}

		float sideOffset = 5.0F;
		crlV4[] corners = this.centerline;
		prevPoint = new crlV4();

		for (index = 0; index < 6; ++index) {
			// Indexes 0 and 1 use base n-2, 2 and 3 use n-3, and 4 and 5 use n-4. The offset
			// alternates +5 and -5, so each pair gets a point on each side of corners[base].
			int base = this.segmentCount - 2 - (index >> 1);
			prevPoint.set(corners[base + 1]);
			prevPoint.subtractVector(corners[base]);
			prevPoint.normalize();
			// The heading in degrees: direction (1, 0, 0) gives 90, and turned it becomes (0, 0,
			// -1) times 5, which puts the first point 5 units toward -z from the base point.
			float angle = (float) crlV4.atan2(prevPoint.x, prevPoint.z);
			angle *= 57.295776F;
			float swap = -prevPoint.x;
			prevPoint.x = prevPoint.z;
			prevPoint.z = swap;
			prevPoint.scale(sideOffset);
			sideOffset = -sideOffset;
			prevPoint.addVector(corners[base]);
			cornerNormals[index].set(prevPoint);
			segmentAngles[index] = angle;
		}

		this.quantizeScale = SceneLoader.measureLength(line, this.segmentCount, this.lengthOut);
		this.positionScale = 1.0F / this.quantizeScale;
		// Skips a length-prefixed section, its 4-byte count plus that many bytes; the next count
		// frames the data given to loadTrack.
		offset += SceneLoader.readIntBE(data, offset) + 4;
		this.layers[0] = this.centerline;
		int sectionBytes = SceneLoader.readIntBE(data, offset);
		offset += 4;
		AudioSceneController audio = AudioSceneController.getInstance();
		audio.loadTrack(this.segmentCount, data, offset, sectionBytes);
		// Columns 1 to 5 of the track's resource row hold the surface and group materials, then
		// the surface, finish and road nodes.
		Material surfaceMaterial = RallyCanvas.canvas.loadMaterial(Game.trackResourceIds[trackIndex][1]);
		Material groupMaterial = RallyCanvas.canvas.loadMaterial(Game.trackResourceIds[trackIndex][2]);
		surfaceMaterial.appearance.getTexture(0).setBlending(Texture2D.FUNC_MODULATE);
		groupMaterial.appearance.getTexture(0).setBlending(Texture2D.FUNC_MODULATE);
		groupMaterial.appearance.setPolygonMode(this.polygonMode);
		this.roadSurface = RallyCanvas.canvas.loadNode(Game.trackResourceIds[trackIndex][3]);
		this.roadSurface.setMaterial(surfaceMaterial);
		this.trackRoot.addChild(this.roadSurface);
		this.finishGroup = RallyCanvas.canvas.loadNode(Game.trackResourceIds[trackIndex][4]);
		this.finishGroup.setMaterial(RallyCanvas.canvas.loadMaterial(115329633643640L));
		this.trackRoot.addChild(this.finishGroup);
		this.roadGroup = RallyCanvas.canvas.loadNode(Game.trackResourceIds[trackIndex][5]);
		this.roadGroup.setMaterial(groupMaterial);
		this.trackRoot.addChild(this.roadGroup);

		// meshes from id 500 on get their own appearance copy using the track's polygon mode
		int meshId = 500;
		// Duplicating keeps the polygon mode from reaching other meshes that share the appearance.
		// The scan stops at the first missing id, so the ids must be consecutive.
		Mesh mesh = (Mesh) ((Object3D) this.trackRoot.getObject()).find(meshId++);
		while (mesh != null) {
			Appearance appearance = (Appearance) mesh.getAppearance(0).duplicate();
			appearance.setPolygonMode(this.polygonMode);
			mesh.setAppearance(0, appearance);
			mesh = (Mesh) ((Object3D) this.trackRoot.getObject()).find(meshId++);
		}

		// meshes from id 1000 on are hidden
		Object3D root = (Object3D) this.trackRoot.getObject();
		// As above, hiding stops at the first id that is not found.
		int nodeId = 1000;
		Node node = (Mesh) root.find(nodeId);
		while (node != null) {
			node.setRenderingEnable(false);
			nodeId++;
			root = (Object3D) this.trackRoot.getObject();
			node = (Mesh) root.find(nodeId);
		}

		return 0;
	}
}
