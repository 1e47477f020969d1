/*
 * Renders signature strokes, each a segment from an L point to an M point, into a transparent ARGB
 * image. It finds the bounding box of all endpoints, turns the requested bounds into pixel sizes,
 * picks one uniform scale that fits the box, centers it, and draws every segment with a
 * round-capped pen.
 */
package de.is2.upad.bitmaptransform;

import de.is2.sign.service.rest.json.JSONSignatureLine;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class Signature2Image implements ISignature2Image

{
	protected static final double PAGEASPECTRATIO = 0.7070707070707071;
	protected static final double QUALITYSCALE = 3;

	@Override
	public BufferedImage createSignatureImageAWT(JSONSignatureLine[] data, double boundingwidth, double boundingheight)
	{
		double width = 0;
		double height = 0;
		double w0 = Double.MAX_VALUE;
		double h0 = Double.MAX_VALUE;

		for (JSONSignatureLine elem : data)
		{
			// Pads the box by 1.5 units beyond the outermost endpoints.
			width = Math.max(width, elem.getLx() + 1.5);
			width = Math.max(width, elem.getMx() + 1.5);
			height = Math.max(height, elem.getLy() + 1.5);
			height = Math.max(height, elem.getMy() + 1.5);
			w0 = Math.min(w0, elem.getLx() - 1.5);
			w0 = Math.min(w0, elem.getMx() - 1.5);
			h0 = Math.min(h0, elem.getLy() - 1.5);
			h0 = Math.min(h0, elem.getMy() - 1.5);
		}

		width -= w0;
		height -= h0;

		// A bounding width of 0.05 becomes 150 pixels; the same height becomes about 212, since it
		// is also divided by the aspect ratio.
		boundingwidth = boundingwidth * QUALITYSCALE * 1000; // QUALITYSCALE faktor for nice picture
		boundingheight = boundingheight * QUALITYSCALE * 1 / PAGEASPECTRATIO * 1000; // height follows the page aspect ratio

		// A zero bound falls back to the data extent, so that axis allows a scale of at most 1.
		if (boundingwidth == 0)
			boundingwidth = width;
		if (boundingheight == 0)
			boundingheight = height;

		// The uniform scale keeps the signature's proportions; a 100x50 extent in a 150x212 image
		// gives min(1.5, 4.24) = 1.5.
		double scale = Math.min(boundingwidth / width, boundingheight / height);

		// Centers the scaled box; in that example ofsx is 0 and ofsy is about (212.1 - 75) / 2 =
		// 68.6.
		double ofsx = (boundingwidth - (width * scale)) / 2;
		double ofsy = (boundingheight - (height * scale)) / 2;

		BufferedImage bi = new BufferedImage((int) boundingwidth, (int) boundingheight, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = bi.createGraphics();
		g2d.setBackground(new java.awt.Color(0, 0, 0, 0));
		g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());
		g2d.setColor(new java.awt.Color(1, 1, 1, 255));

		BasicStroke bs = new BasicStroke((float) (QUALITYSCALE), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2d.setStroke(bs);

		for (JSONSignatureLine elem : data)
		{
			g2d.drawLine(
							(int) (((elem.getLx() - w0) * scale) + ofsx),
							(int) (((elem.getLy() - h0) * scale) + ofsy),
							(int) (((elem.getMx() - w0) * scale) + ofsx),
							(int) (((elem.getMy() - h0) * scale) + ofsy)
							);
		}

		g2d.dispose();
		bi.flush();
		return bi;
	}

}
