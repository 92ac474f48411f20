/*
 * Stand-in for JAI's javax.media.jai.JAI: only the "filestore" operation, written through the
 * JDK's javax.imageio. A 1-bit page is drawn into 8-bit gray first, as the JPEG writer needs.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JAI {

	public static RenderedOp create(String operation, ParameterBlock pb) throws IOException {
		if (!"filestore".equalsIgnoreCase(operation)) {
			throw new IllegalArgumentException("unsupported operation " + operation);
		}
		String fileName = (String) pb.getObjectParameter(0);
		String format = (String) pb.getObjectParameter(1);
		// The source must be a BufferedImage here, unlike JAI, which takes any RenderedImage.
		BufferedImage image = (BufferedImage) pb.getSource(0);
		if ("JPEG".equalsIgnoreCase(format) && image.getColorModel().getPixelSize() < 8) {
			BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = gray.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = gray;
		}
		if (!ImageIO.write(image, format, new File(fileName))) {
			throw new IOException("no writer for " + format);
		}
		return new RenderedOp(image);
	}
}
