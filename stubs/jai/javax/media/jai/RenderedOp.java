/*
 * Stand-in for JAI's javax.media.jai.RenderedOp: the result of JAI.create.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * Unlike JAI's RenderedOp, this is no PlanarImage; it only holds the image.
 */
public class RenderedOp {

	private RenderedImage image;

	RenderedOp(RenderedImage image) {
		this.image = image;
	}

	public void dispose() {
		image = null;
	}
}
