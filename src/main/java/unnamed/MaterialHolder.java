package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class MaterialHolder {
    public Appearance appearance;
    
    static {
        new MaterialHolder();
    }
    
    public MaterialHolder() {
        this.appearance = new Appearance();
    }
    
    /**
     * Each call builds a new Texture2D, and M3G rejects images whose sides are not powers of two.
     */
    private void setTexture(final int index, final Image2D image2D) {
        final Texture2D texture2D = new Texture2D(image2D);
        this.appearance.setTexture(index, texture2D);
    }
    
    public final void clearTexture() {
        this.appearance.setTexture(0, null);
    }
    
    /**
     * type selects the source: 8 uses a loader image, 1 uses ResourceLoader.loadImage2D as RGBA, and
     * 12 takes texture, compositing and polygon mode from a loaded material. 12 shares those
     * objects rather than copying them. Any other value does nothing.
     */
    public final void setMaterial(final long key, final int type) {
        switch (type) {
            case 8: {
                this.setTexture(0, RallyCanvas.loader.getImage2D(key));
                return;
            }
            case 1: {
                this.setTexture(0, ResourceLoader.loadImage2D(key, Image2D.RGBA));
                return;
            }
            case 12: {
                final Appearance appearance = RallyCanvas.loader.getMaterial(key).appearance;
                final Texture2D texture = appearance.getTexture(0);
                this.appearance.setTexture(0, texture);
                this.appearance.setCompositingMode(appearance.getCompositingMode());
                this.appearance.setPolygonMode(appearance.getPolygonMode());
            }
            default: {
            	return;
            }
        }
    }
}
