/*
 * Renders an array of pen segments into an AWT image within the given bounding width and height.
 */
package de.is2.upad.bitmaptransform;

import de.is2.sign.service.rest.json.JSONSignatureLine;

import java.awt.image.BufferedImage;

/**
 * Draws a signature's strokes.
 */
public interface ISignature2Image {

	BufferedImage createSignatureImageAWT(JSONSignatureLine[] data, double boundingwidth, double boundingheight);
}
