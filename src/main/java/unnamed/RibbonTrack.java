/*
 * Turns one player record into a drivable strip. load parses the centre points with a per-track
 * height offset, builds left and right edge vertices and reversed direction normals, records bank
 * markers near the loop end, then fetches the trackIndex row of models and materials and hangs
 * them under root. release detaches root from the view, drops the three nodes and resets
 * segmentCount to -1. wrap lets indexes run past either end of the loop. The four static work
 * points are rebound on every load.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

/**
 * Loads a looped centre line of segmentCount points from a player record and derives edge points,
 * normals, bank data and scene nodes from it. pointSpacing, bankAngles and bankNormals are static,
 * so every instance shares them and each constructor call replaces the last two.
 */
public final class RibbonTrack {
    public static float pointSpacing;
    public static float[] bankAngles;
    public static crlV4[] bankNormals;
    private static final float[] yOffsets;
    /**
     * Two edge vertices per centre point; stays -1 until load runs.
     */
    public int stripLength;
    public crlV4[] vertices;
    public float[] bounds;
    /**
     * Comes from computeScale over the loaded points; positionScale holds its reciprocal.
     */
    public float quantizeScale;
    public int segmentCount;

    public PolygonMode polyMode;
    public crlV4[] normals;
    public SceneNode root;
    public float halfWidth;
    public crlV4[] edgeVerts;
    public crlV4[][] vertexSets;
    public float positionScale;
    public SceneNode leftStrip;
    public SceneNode rightStrip;
    public SceneNode bodyNode;
    
    static {
    	final int[] intArray =  new int[]{0, 20, 40, 60, -20, -40};
    	// Indexed by trackIndex, which load sets to 9 when it is -1, so the default offset is the
    	// last entry. Only indexes 0 to 9 are valid.
    	yOffsets = new float[]{2.75f, 37.5f, 18.4f, -5.5f, 1f, 33.5f, 14.5f, 15f, -10.5f, 0f};
    }

    /**
     * load sets pointSpacing only while it is 0, so call this before loading another track.
     */
    public static void resetPointSpacing() {
       pointSpacing = 0.0f;
    }

    /**
     * Root leaves the view before its children are removed, and the materials are cleared on the
     * nodes while the references still exist to reach them.
     */
    public final void release() {
        AnimatedSprite.view.removeNode(root);
        root.removeAllChildren();
        leftStrip.applyMaterial(null);
        rightStrip.applyMaterial(null);
        bodyNode.applyMaterial(null);
        leftStrip = null;
        rightStrip = null;
        bodyNode = null;
        // Back to -1 so the next load takes the point count from the record again.
        segmentCount = -1;
    }

    /**
     * Folds n into 0 to segmentCount-1 by repeated subtraction for large n and one addition for
     * negatives, so segmentCount must be positive and n no lower than -segmentCount. With
     * segmentCount 10, 23 gives 3 and -2 gives 8.
     */
    public final crlV4 wrap(final crlV4[] vectorArray, int n) {
        while (n >= segmentCount) {
            n -= segmentCount;
        }
        if (n < 0) {
            n += segmentCount;
        }
        return vectorArray[n];
    }
    
    /**
     * Scratch points shared by all instances; load points them at entries of vertices while it
     * walks the loop.
     */
    private static crlV4 prevPoint;
    private static crlV4 curPoint;
    private static crlV4 prevPrevPoint;
    private static crlV4 nextPoint;

    static {
        RibbonTrack.prevPoint = new crlV4();
        RibbonTrack.curPoint = new crlV4();
        RibbonTrack.prevPrevPoint = new crlV4();
        RibbonTrack.nextPoint = new crlV4();
    }
    
    /**
     * A record may hold at most 275 points, since every per-point array is preallocated at that
     * size.
     */
    public RibbonTrack() {
        this.bankNormals = new crlV4[6];
        for (int i = 0; i < 6; ++i) {
            this.bankNormals[i] = new crlV4();
        }
        this.bankAngles = new float[6];
        this.edgeVerts = new crlV4[550];
        this.normals = new crlV4[275];
        this.vertexSets = new crlV4[3][];
        this.vertexSets[0] = new crlV4[275];
        this.vertices = new crlV4[275];
        for (int i = 0; i < 275; ++i) {
            this.vertices[i] = new crlV4();
            this.normals[i] = new crlV4();
            this.edgeVerts[i * 2] = new crlV4();
            this.edgeVerts[i * 2 + 1] = new crlV4();
            this.vertexSets[0][i] = new crlV4();
        }
        // -1 means no point count yet; load reads the count from the record only while it is -1.
        this.segmentCount = -1;
        this.stripLength = -1;
        this.root = new SceneNode(false);
        this.bounds = new float[3];
        this.polyMode = new PolygonMode();
        // The same PolygonMode goes to the strip material and to every mesh numbered from 500.
        this.polyMode.setPerspectiveCorrectionEnable(true);
    }

    /**
     * Reads the layout in order: skip one byte, halfWidth, then at +8 a byte length and 12-byte
     * x,y,z entries. Two more length-prefixed blocks follow, the second for loadEvents. Always
     * returns 0.
     */
    public final int load(final long resourceId) {
        final Player2 source = RallyCanvas.loader.getPlayer(resourceId);
        int dataOffset = source.currentIndex;
        ++dataOffset;
        final int tableOffset = dataOffset + 8;
        // Half the stored width, the distance each edge sits from the centre line.
        this.halfWidth = ResourceLoader.readFloatBE(source.data, dataOffset) * 0.5f;
        final crlV4[] vertices = this.vertices;
        int trackIndex = AnimatedSprite.race.trackIndex;
        if (trackIndex == -1) {
    		trackIndex = 9;
    	}
        // Byte length of the point table; at 12 bytes per point, 1200 bytes gives 100 points.
        final int pointBytes = ResourceLoader.readIntBE(source.data, tableOffset);
        // Kept when already set, so loading again without release reads as many points as before.
        if (this.segmentCount == -1) {
            this.segmentCount = pointBytes / 12;
        }
        int readPos = tableOffset + 4;
        for (int i = 0; i < this.segmentCount; ++i) {
            // y gets the track's height offset added, so track index 1 raises every point by 37.5.
            vertices[i].set(ResourceLoader.readFloatBE(source.data, readPos), ResourceLoader.readFloatBE(source.data, readPos + 4) + RibbonTrack.yOffsets[trackIndex], ResourceLoader.readFloatBE(source.data, readPos + 8));
            readPos += 12;
        }
        // Start of the block after the point table: its 4-byte length plus the point bytes. That
        // block is only skipped, at the sectionOffset step.
        final int blockOffset = tableOffset + (pointBytes + 4);
        final crlV4[] line = this.vertices;
        
        this.stripLength = this.segmentCount * 2;
        // Starting from the last point makes prevPoint on the first pass the loop's closing point,
        // so edge pair j sits at point j-1 and pair 0 at the last point.
        RibbonTrack.curPoint = line[this.segmentCount - 1];
        final crlV4 direction = new crlV4();
        final crlV4 side = new crlV4();
        for (int j = 0; j < this.segmentCount; ++j) {
            RibbonTrack.prevPoint = RibbonTrack.curPoint;
            RibbonTrack.curPoint = line[j];
            RibbonTrack.prevPrevPoint = this.wrap(line, j - 2);
            RibbonTrack.nextPoint = this.wrap(line, j);
            // The span runs from point j-2 to point j, two steps, which is why pointSpacing takes
            // half its length.
            crlV4.differenceInto(direction, RibbonTrack.nextPoint, RibbonTrack.prevPrevPoint);
            // Set once, from the first span computed while pointSpacing is 0.
            if (RibbonTrack.pointSpacing == 0.0f) {
                RibbonTrack.pointSpacing = direction.length() / 2.0f;
            }
            direction.normalize();
            // Side is direction turned a quarter turn in the x-z plane with y dropped; direction
            // (0,0,1) gives side (1,0,0), then scaled to halfWidth.
            side.x = direction.z;
            side.z = -direction.x;
            side.y = 0.0f;
            side.scale(this.halfWidth);
            // Even index is the plus-side edge and odd the minus-side edge, both placed around
            // prevPoint.
            this.edgeVerts[j * 2].set(RibbonTrack.prevPoint);
            this.edgeVerts[j * 2].addVector(side);
            this.edgeVerts[j * 2 + 1].set(RibbonTrack.prevPoint);
            this.edgeVerts[j * 2 + 1].subtractVector(side);
            int normalIndex;
            crlV4[] normals;
            // Slot j-1 gets the reversed direction; on j 0 that slot is the last one, so each
            // entry from 0 to segmentCount-1 is written once.
            if (j > 0) {
                normalIndex = j;
                this.normals[j - 1].set(direction);
                this.normals[j - 1].scale(-1.0f);
                normals = this.normals;
            } else {
                this.normals[this.segmentCount - 1].set(direction);
                this.normals[this.segmentCount - 1].scale(-1.0f);
                normals = this.normals;
                normalIndex = this.segmentCount;
            }
            normals[normalIndex - 1].normalize();
        }
        // k/2 picks the last three segments, two entries each. sideOffset alternates +5 and -5, so each
        // pair gets one point on each side. This needs at least 4 points.
        float sideOffset = 5.0f;
        crlV4[] corners = this.vertices;
        // From here prevPoint is a fresh vector rather than an entry of vertices, so the writes
        // below leave the centre line unchanged.
        this.prevPoint = new crlV4();
        for (int k = 0; k < 6; ++k) {
            // For segmentCount 100: k 0 and 1 use base 98, k 2 and 3 base 97, k 4 and 5 base 96.
            final int base = this.segmentCount - 2 - k / 2;
            this.prevPoint.set(corners[base + 1]);
            this.prevPoint.subtractVector(corners[base]);
            this.prevPoint.normalize();
            // Heading of the segment around y in degrees; 57.295776 converts radians to degrees.
            final float angle = (float)crlV4.atan2(this.prevPoint.x, this.prevPoint.z) * 57.295776f;
            // Turning (x, z) into (z, -x) gives the sideways direction, as the side vector in the
            // edge loop does.
            final float swap = -this.prevPoint.x;
            this.prevPoint.x = this.prevPoint.z;
            this.prevPoint.z = swap;
            this.prevPoint.scale(sideOffset);
            this.prevPoint.addVector(corners[base]);
            this.bankNormals[k].set(this.prevPoint);
            sideOffset = -sideOffset;
            this.bankAngles[k] = angle;
        }
        this.quantizeScale = ResourceLoader.computeScale(this.vertices, this.segmentCount, this.bounds);
        // A zero scale would make positionScale infinite.
        this.positionScale = 1.0f / this.quantizeScale;
        // Skips the block at blockOffset by its own length prefix to reach the events section.
        final int sectionOffset = blockOffset + (ResourceLoader.readIntBE(source.data, blockOffset) + 4);
        this.vertexSets[0] = this.vertices;
        final int sectionBytes = ResourceLoader.readIntBE(source.data, sectionOffset);
        // The event bytes are passed by array, offset and length, not copied here.
        Player2.getDefault().loadEvents(this.segmentCount, source.data, sectionOffset + 4, sectionBytes);
        
        // Row trackIndex of modelIds: column 1 is the body material, 2 the strip material, 3 the
        // body node, 4 and 5 the strip nodes.
        final MaterialHolder bodyMaterial = RallyCanvas.loader.getMaterial(AnimatedSprite.modelIds[trackIndex][1]);
        final MaterialHolder stripMaterial = RallyCanvas.loader.getMaterial(AnimatedSprite.modelIds[trackIndex][2]);
        
        // These calls change the materials returned by the loader, not copies made here.
        bodyMaterial.appearance.getTexture(0).setBlending(Texture2D.FUNC_MODULATE);
        stripMaterial.appearance.getTexture(0).setBlending(Texture2D.FUNC_MODULATE);
        stripMaterial.appearance.setPolygonMode(this.polyMode);
        (this.bodyNode = RallyCanvas.loader.getSceneNode(AnimatedSprite.modelIds[trackIndex][3])).applyMaterial(bodyMaterial);
        this.root.addChild(this.bodyNode);
        this.leftStrip = RallyCanvas.loader.getSceneNode(AnimatedSprite.modelIds[trackIndex][4]);
        this.leftStrip.applyMaterial(RallyCanvas.loader.getMaterial(115329633643640L));
        this.root.addChild(this.leftStrip);
        this.rightStrip = RallyCanvas.loader.getSceneNode(AnimatedSprite.modelIds[trackIndex][5]);
        this.rightStrip.applyMaterial(stripMaterial);
        this.root.addChild(this.rightStrip);
        
        // meshes numbered from 500 get their own appearance sharing the track's polygon mode
        int meshId = 500;
        // find searches root's subtree by user id, and the loop stops at the first missing id, so
        // ids must run on without gaps from 500.
        Mesh mesh = (Mesh)this.root.getRoot().find(meshId);
        int nextMeshId = meshId + 1;
        while (mesh != null) {
            // Duplicating first keeps the polygon mode change off the appearance the mesh had
            // before.
            final Appearance appearance = (Appearance)mesh.getAppearance(0).duplicate();
            appearance.setPolygonMode(this.polyMode);
            mesh.setAppearance(0, appearance);
            mesh = (Mesh)this.root.getRoot().find(nextMeshId);
            ++nextMeshId;
        }

        // meshes numbered from 1000 are hidden
        meshId = 1000;
        // Same gap-free id rule from 1000; hidden meshes stay in the graph but are not drawn.
        Node node = (Mesh)this.root.getRoot().find(1000);
        while (node != null) {
            node.setRenderingEnable(false);
            node = (Mesh)this.root.getRoot().find(++meshId);
        }
        return 0;
    }
}
