/*
 * Builds a scale bar image: generate turns the map's meters-per-pixel into a rounded length that
 * fits the configured maximum width, measures the label off screen, and sizes the image through
 * getWidth. It then prepares a JPEG, PNG or GIF canvas, draws label and line through
 * drawLabelAndLine, and writes a uniquely named file into the given directory. The returned row
 * carries the file's absolute name and the image's pixel width and height.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.request.server.mapserver.ScaleBars;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import ranab.img.gif.GifImage;

/**
 * scale bar generation (java based)
 * 
 * The generate method works by having a opitionally transparent image with
 * registered width and height of the images.
 */
public class ScaleBar {

	public static final int TICKHEIGHT = 3;
	/**
	 * SPACING separates the label from the bar, and INITIALSPACING is the label's left margin.
	 */
	public static final int SPACING = 5;
	public static final int INITIALSPACING = 3;

	// this should be moved to ImageUtil and used from there as well?
	public static final int JPEG = 0;
	public static final int PNG = 1;
	public static final int GIF = 2;

	// this should be moved to ImageUtil and used from there as well?
	public static final String[] graphicFormats = { "jpeg", "png", "gif" };
	/**
	 * sb.getFormat() is used both as a switch case and as an index into graphicsFileExtension, so
	 * the entries must stay in JPEG, PNG, GIF order to match the constants above.
	 */
	public static final String[] graphicsFileExtension = { "jpeg", "png", "gif" };

	public static Row generate(
			String fontSet,
			ScaleBars sb,
			double mapWidthInMeters, // 100 pct correct map width (in meters)
			int mapWidthInPixels, // map width in pixels
			String path // directory for the generated image
	) throws Exception {

		ColumnMetadata[] cols = { new ColumnMetadata("filename",5), new ColumnMetadata("width",3), new ColumnMetadata("height",3) };
		RowMetadata rm = new RowMetadata("scalebarresult",cols);
		Row r = rm.createRow("scalebarresult");		

		sb.getBackgroundColor();
		Color fg = sb.getForegroundColor();

		String enhed = "m";
		double meterprpixel = mapWidthInMeters / (double) mapWidthInPixels;
		int maxtal = (int) Math.round((double) sb.getMaxWidth() * meterprpixel);

		// switch to km when the width is 1000 m or more
		if (maxtal >= 1000) {
			// Integer division truncates, so for example 1999 m becomes 1 km; meterprpixel is
			// scaled the same way so the later pixel width stays consistent.
			maxtal = maxtal/1000;
			meterprpixel = meterprpixel/1000;
			enhed = "km";
		}

		// 0.4343 is log10(e), so this is the floor of log10(maxtal), the power of ten below the
		// length.
		double log = Math.floor(Math.log(maxtal) * 0.4343);
		// / 10^log will allways return a value in the 1-10 range
		double test = ((double) maxtal / Math.pow(10.0, log));

		// change number
		if (test >= 5.0) {
			test = 5.0;
		} else if (test >= 2.0) {
			test = 2.0;
		} 
		else {
			test = 1;
		}

		// Snaps the length down to 1, 2 or 5 times that power of ten. Example: 15,000,000 m over
		// 500 px and a 100 px maximum gives 3000 km, log 3, test 3 snapped to 2, so 2000 km.
		maxtal = (int)Math.round((test * Math.pow(10.0, log)));
		// Converts the rounded length back to pixels; in the example 2000 / 30 km per pixel rounds
		// to 67 px.
		int barWidth = (int) Math.round((double) maxtal / meterprpixel);

		String textToWrite = maxtal + " " + enhed;
		
		// this is offscreen measurement
		int[] size = FontManager.getInstance(fontSet).getStringBounds(sb.getFontName(), sb.getFontSize(), textToWrite);
		// Index 2 of the measured bounds is taken as the label's width.
		int strW = size[2];
		int width = getWidth(sb.getStyle(), strW, barWidth);
		int height = sb.getHeight();

		BufferedImage bi = null;
		Graphics2D biContext = null;
		GifImage gifImg = null;
		// The format decides the canvas: JPEG has no alpha and is filled with the background
		// color, PNG uses ARGB so it can be filled with a fully transparent color, and GIF goes
		// through GifImage.
		switch (sb.getFormat()) {
		case JPEG:
			bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			biContext = bi.createGraphics();
			biContext.setBackground(sb.getBackgroundColor());
			biContext.setColor(sb.getBackgroundColor());
			biContext.fillRect(0, 0, width, height);
			break;
		case PNG:
			// remember default RGB is black, so you don't have to make it
			// opaqe
			bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			biContext = bi.createGraphics();
			Color trans = new Color(12, 12, 12, 0);
			if (sb.isTransparent()) {
				biContext.setBackground(trans);
				biContext.setColor(trans);
			} else {
				biContext.setBackground(sb.getBackgroundColor());
				biContext.setColor(sb.getBackgroundColor());
			}
			biContext.fillRect(0, 0, width, height);
			break;
		case GIF:
			gifImg = new GifImage(width, height);
			biContext = gifImg.getGraphics();
			// GIF has no alpha channel, so this color is registered as the transparent one and the
			// background is filled with it.
			Color transparent = new Color(12, 12, 12);
			if (sb.isTransparent()) {
				gifImg.setTransparency(transparent);
				biContext.setColor(transparent);
			} else {
				biContext.setColor(sb.getBackgroundColor());
			}
			biContext.fillRect(0, 0, width, height);
			break;
		default:
			break;
		}

		// write stuff
		biContext.setColor(fg);
		biContext.setFont(FontManager.getInstance(fontSet).getFont(sb.getFontName(), sb.getFontSize()));

		switch (sb.getStyle()) {
		case ScaleBars.LABEL_AND_LINE:
			drawLabelAndLine(sb, biContext, textToWrite, barWidth, strW);
			break;
		case ScaleBars.LABEL_IN_LINE:
			throw new Exception("label-in-line not implemented yet");
		case ScaleBars.LABEL_AND_BOX:
			throw new Exception("label-and-box not implemented yet");
		case ScaleBars.LABEL_IN_BOX:
			throw new Exception("label-in-box not implemented yet");
		default:
			throw new Exception("Unknown scale bar style");
		}

		// write uncompressed
		String fileName = null;
		// createTempFile gives a unique name in the target directory, so concurrent calls never
		// overwrite each other's images.
		File temp = File.createTempFile("scalebar", "." + graphicsFileExtension[sb.getFormat()], new File(path));
		fileName = temp.getAbsolutePath();

		switch (sb.getFormat()) {
		case JPEG:
			ImageIO.write(bi, "jpeg", new File(fileName));
			break;
		case PNG:
			ImageIO.write(bi, "png", new File(fileName));
			break;
		case GIF:
			try {
				FileOutputStream fos = new FileOutputStream(fileName);
				try {
					// The stream is closed in finally even if encoding fails, and an IOException
					// is rethrown with the file name.
					gifImg.encode(fos);
				} finally {
					fos.close();
				}
				break;
			} catch (IOException ex) {
				throw new Exception("Failed to save GIF image to " + fileName);
			}
		default:			
			throw new Exception("UNDEFINED GRAPHIC FORMAT " + sb.getFormat());
		}
		
		biContext.dispose();
		
		r.column("filename").set(fileName);
		r.column("width").set(width);
		r.column("height").set(height);		
		
		return r;
	}

	/**
	 * Styles with the label beside the bar add the label width and spacing; all add the tick
	 * height as a margin. Example: a 67 px bar and 40 px label give 67 + 40 + 5 + 3 = 115 px.
	 */
	private static int getWidth(int style, int strWidth, int barWidth) {
		switch (style) {
		case ScaleBars.LABEL_AND_LINE:
			return barWidth + strWidth + SPACING + TICKHEIGHT;
		case ScaleBars.LABEL_IN_LINE:
			return barWidth + TICKHEIGHT;
		case ScaleBars.LABEL_AND_BOX:
			return barWidth + strWidth + SPACING + TICKHEIGHT;
		case ScaleBars.LABEL_IN_BOX:
			return barWidth + TICKHEIGHT;
		default:
			return -1;
		}
	}

	/**
	 * The label starts at x = 3 with its baseline TICKHEIGHT + 1 below the vertical center; the
	 * bar starts after the label plus spacing, with end ticks reaching TICKHEIGHT above and below.
	 * Example: height 20 and label 40 px put the baseline at y = 14 and the line from x = 45 to
	 * 112.
	 */
	private static void drawLabelAndLine(ScaleBars sb, Graphics2D biContext, String textToWrite, int barWidth, int strWidth) throws Exception {
		
		biContext.getFontMetrics().getHeight();
		biContext.getFontMetrics().getDescent();
		
		int startX = strWidth + SPACING;
		int startY = sb.getHeight() / 2; // center
		
		int startTextX = INITIALSPACING;
		int startTextY = startY + TICKHEIGHT + 1;
		
		// method drawString()
		// - uses the current color of the graphics
		// - used baseline (left) coordinate system
		// - alignment of the text is not guaranteed to be what you expect
		biContext.drawString(textToWrite, startTextX, startTextY);
		// draw line and ticks
		biContext.drawLine(startX, startY, startX + barWidth, startY);
		biContext.drawLine(startX, startY - TICKHEIGHT, startX, startY + TICKHEIGHT);
		biContext.drawLine(startX + barWidth, startY - TICKHEIGHT, startX + barWidth, startY + TICKHEIGHT);

	}

	// test it
	public static void main(String[] args) {
		// Generates a bar for a 15,000 km wide, 500 px map and writes an HTML page showing it on a
		// red background.
		try {			
						
			Row r = ScaleBar.generate(
				"c:\\cbkort\\sites\\webkort\\wwwroot\\WEB-INF\\data\\fonts\\fontset.txt", 
				ScaleBars.getInstance(), 
				15000000D, 
				500, 
				"c:\\temp"
			);
			
			System.out.println(r);
			
			PrintStream output = null;
			try {
				output = new PrintStream(new FileOutputStream("c:\\temp\\scalebar.html"));
				output.println("<html><head></head><body bgcolor=\"#FF0000\">");
				output.println("<img src=\"" + r.column("filename").toString() + "\">");
				output.println("</html>");
			} catch (IOException e) {
				System.out.println("OOps");
			}
			output.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
