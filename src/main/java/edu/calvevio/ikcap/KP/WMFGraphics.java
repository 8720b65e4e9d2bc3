/*
 * Implements the graph drawing interface by encoding each call as Windows Metafile records in
 * memory; write then puts the headers in front of them and saves them to a file. Shapes pass
 * through shape, which makes a pen and a brush in the current colour, selects them, emits the
 * drawing record and deletes both; drawString does the same with a font. Coordinates go through
 * point, which applies the rotations made so far, and text sizes come from an AWT context on a 1
 * by 1 image. All drawing must come before write, which appends the end record.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.GeneralPath;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IFont;
import edu.calvevio.ikcap.KP.graphics.IGraphics;
import edu.calvevio.ikcap.KP.graphics.Stroke;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws into a Windows Metafile: a placeable header, then a record for each drawing call, with
 * the pen, brush and font each made as an object just before the call that needs it.
 */
public class WMFGraphics implements IGraphics {
	static final int TEXTOUT = 0x0521, RECTANGLE = 0x041B,
		ELLIPSE = 0x0418, POLYGON = 0x0324, POLYLINE = 0x0325, PEN = 0x02FA, BRUSH = 0x02FC,
		FONT = 0x02FB, SELECT = 0x012D, DELETE = 0x01F0;
	static final int PS_SOLID = 0, PS_NULL = 5, BS_SOLID = 0, BS_NULL = 1;

	/**
	 * maxRecord holds the size in words of the largest record, which the header needs.
	 */
	int width, height, maxRecord = 0;
	ByteArrayOutputStream records = new ByteArrayOutputStream();
	IColor color = IColor.black;
	IFont font = null;
	float penWidth = 1;
	AffineTransform transform = new AffineTransform();
	// text is measured as the screen measures it
	IGraphicsImpl measure = new IGraphicsImpl(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());

	public WMFGraphics(int width, int height) {
		this.width = width;
		this.height = height;
		record(0x0103, 8);                // SetMapMode: MM_ANISOTROPIC
		record(0x020B, 0, 0);             // SetWindowOrg
		record(0x020C, height, width);    // SetWindowExt
		record(0x0102, 1);                // SetBkMode: transparent
		record(0x012E, 24);               // SetTextAlign: baseline, as drawString is
	}

	/** Writes one record: its size in words, its function and its parameters as words. */
	void record(int function, int... words) {
		// The size counts the three words of size and function, so record(0x0102, 1) has size 4
		// and writes the bytes 04 00 00 00 02 01 01 00.
		int size = 3 + words.length;
		maxRecord = Math.max(maxRecord, size);
		int[] all = new int[words.length + 3];
		all[0] = size & 0xFFFF;
		all[1] = size >>> 16;
		all[2] = function;
		System.arraycopy(words, 0, all, 3, words.length);
		// Each value is written as its low 16 bits, little-endian, so a negative coordinate such
		// as -1 becomes FF FF.
		for (int w : all) {
			records.write(w & 0xFF);
			records.write((w >> 8) & 0xFF);
		}
	}

	int[] colorref(IColor c) {
		// Red is in the low byte with green above it, and blue is in the next word: red 255, green
		// 128, blue 0 give 0x80FF and 0.
		return new int[] {c.getRed() | (c.getGreen() << 8), c.getBlue()};
	}

	/** Makes and selects a pen and a brush (object slots 0 and 1), runs the record, then frees them. */
	void shape(boolean filled, int function, int... words) {
		int[] c = colorref(color);
		// A filled shape gets an invisible pen and an outline gets an empty brush, so each call
		// draws only one of the two; the pen width is rounded and is at least 1.
		record(PEN, filled ? PS_NULL : PS_SOLID, Math.max(1, Math.round(penWidth)), 0, c[0], c[1]);
		// Slots 0 and 1 hold only because shape and drawString delete their objects before
		// returning, which leaves the slots free for the next call.
		record(SELECT, 0);
		record(BRUSH, filled ? BS_SOLID : BS_NULL, c[0], c[1], 0);
		record(SELECT, 1);
		record(function, words);
		record(DELETE, 0);
		record(DELETE, 1);
	}

	/** The point (x, y) through the current rotation, as two words. */
	int[] point(double x, double y) {
		double[] p = {x, y};
		transform.transform(p, 0, p, 0, 1);
		return new int[] {(int)Math.round(p[0]), (int)Math.round(p[1])};
	}

	void box(boolean filled, int function, int x, int y, int w, int h) {
		int[] a = point(x, y), b = point(x + w, y + h);
		// Rectangle and ellipse records take bottom, right, top and left in that order; max and
		// min sort the corners after rotation, so a negative width or height still gives a proper
		// box.
		shape(filled, function, Math.max(a[1], b[1]), Math.max(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[0], b[0]));
	}

	void poly(boolean filled, int function, double[] x, double[] y, int n) {
		int[] words = new int[1 + 2 * n];
		// The point count comes first, then the x and y of each point.
		words[0] = n;
		for (int i = 0; i < n; i++) {
			int[] p = point(x[i], y[i]);
			words[1 + 2 * i] = p[0];
			words[2 + 2 * i] = p[1];
		}
		shape(filled, function, words);
	}

	void poly(boolean filled, int[] x, int[] y, int n) {
		double[] dx = new double[n], dy = new double[n];
		for (int i = 0; i < n; i++) {
			dx[i] = x[i];
			dy[i] = y[i];
		}
		poly(filled, filled ? POLYGON : POLYLINE, dx, dy, n);
	}

	/** The path flattened into polygons or polylines, one for each of its pieces. */
	void path(boolean filled, GeneralPath path) {
		Shape s = path instanceof IGeneralPathImpl ? ((IGeneralPathImpl)path).gp : measure.makeAwtGeneralPath(path);
		List<double[]> piece = new ArrayList<double[]>();
		double[] c = new double[6];
		for (PathIterator it = s.getPathIterator(null, 0.5); ; it.next()) {
			// The end of the path is handled as a move, so the last piece is written too; a piece
			// of only one point draws nothing.
			int type = it.isDone() ? PathIterator.SEG_MOVETO : it.currentSegment(c);
			if (type != PathIterator.SEG_LINETO && type != PathIterator.SEG_CLOSE && piece.size() > 1) {
				double[] x = new double[piece.size()], y = new double[piece.size()];
				for (int i = 0; i < x.length; i++) {
					x[i] = piece.get(i)[0];
					y[i] = piece.get(i)[1];
				}
				poly(filled, filled ? POLYGON : POLYLINE, x, y, x.length);
			}
			if (it.isDone()) return;
			if (type == PathIterator.SEG_MOVETO) piece.clear();
			// A close adds the first point again: a move to (0,0), lines to (10,0) and (10,10) and
			// a close give the points (0,0), (10,0), (10,10), (0,0).
			if (type != PathIterator.SEG_CLOSE) piece.add(new double[] {c[0], c[1]});
			else if (!piece.isEmpty()) piece.add(piece.get(0));
		}
	}

	public double getHeight(IFont f, String label) {return measure.getHeight(f, label);}
	public double getWidth(IFont f, String label) {return measure.getWidth(f, label);}
	public int getAscent(IFont f) {return measure.getAscent(f);}

	public void setColor(IColor c) {color = c;}
	public void setPaint(IColor c) {color = c;}
	/**
	 * A gradient is drawn in its first colour only.
	 */
	public void setGradientPaint(int x1, int y1, IColor c1, int x2, int y2, IColor c2) {color = c1;}
	public void setFont(IFont f) {if (f != null) font = f;}
	public void setStroke(Stroke stroke) {penWidth = stroke.width;}
	public void rotate(double theta, int x, int y) {transform.rotate(theta, x, y);}

	public void fillOval(int x, int y, int w, int h) {box(true, ELLIPSE, x, y, w, h);}
	public void drawOval(int x, int y, int w, int h) {box(false, ELLIPSE, x, y, w, h);}
	public void fillRect(int x, int y, int w, int h) {box(true, RECTANGLE, x, y, w, h);}
	public void drawRect(int x, int y, int w, int h) {box(false, RECTANGLE, x, y, w, h);}
	public void fillPolygon(int[] x, int[] y, int n) {poly(true, x, y, n);}
	public void drawPolygon(int[] x, int[] y, int n) {
		// Drawn as a polyline with the first point repeated at the end, so the outline is closed.
		int[] cx = Arrays.copyOf(x, n + 1), cy = Arrays.copyOf(y, n + 1);
		cx[n] = x[0];
		cy[n] = y[0];
		poly(false, cx, cy, n + 1);
	}
	public void drawLine(int x1, int y1, int x2, int y2) {poly(false, new int[] {x1, x2}, new int[] {y1, y2}, 2);}
	public void draw(GeneralPath path) {path(false, path);}
	public void fill(GeneralPath path) {path(true, path);}

	public void drawString(String text, int x, int y) {
		java.awt.Font f = font instanceof IFontImpl ? ((IFontImpl)font).font : measure.g.getFont();
		byte[] name = f.getFamily().getBytes(StandardCharsets.ISO_8859_1);
		int[] logfont = new int[25];
		// A negative height asks for the character height; the value is kept in 16 bits.
		logfont[0] = -f.getSize() & 0xFFFF;                  // height: the character height
		logfont[4] = f.isBold() ? 700 : 400;                 // weight
		logfont[5] = f.isItalic() ? 1 : 0;                   // italic, underline
		// The face name is packed two bytes to a word from word 9, and at most 31 bytes are
		// packed, so the last byte stays zero and ends the name.
		for (int i = 0; i < Math.min(name.length, 31); i++)  // face name, from byte 18
			logfont[9 + i / 2] |= (name[i] & 0xFF) << (8 * (i % 2));
		record(FONT, logfont);
		record(SELECT, 0);
		int[] c = colorref(color);
		record(0x0209, c[0], c[1]);                          // SetTextColor
		// String.getBytes replaces characters that ISO-8859-1 cannot hold. The text is padded to
		// whole words and followed by y and then x, so "abc" fills 1 + 2 + 2 = 5 words.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		int[] words = new int[1 + (bytes.length + 1) / 2 + 2];
		words[0] = bytes.length;
		for (int i = 0; i < bytes.length; i++)
			words[1 + i / 2] |= (bytes[i] & 0xFF) << (8 * (i % 2));
		int[] p = point(x, y);
		words[words.length - 2] = p[1];
		words[words.length - 1] = p[0];
		record(TEXTOUT, words);
		record(DELETE, 0);
	}

	/** The placeable header, the metafile header, the records and the end-of-file record. */
	public void write(File file) throws IOException {
		// The end-of-file record is a bare function 0 of three words.
		record(0x0000);
		byte[] body = records.toByteArray();
		int[] placeable = {0xCDD7, 0x9AC6, 0, 0, 0, width, height, 96, 0, 0, 0};
		// The last placeable word is the XOR of the ten words before it.
		for (int i = 0; i < 10; i++) placeable[10] ^= placeable[i];
		// The file size in words is the nine header words plus the records.
		int size = 9 + body.length / 2;
		// The object count of 2 matches the pen and brush that shape keeps selected together.
		int[] header = {1, 9, 0x0300, size & 0xFFFF, size >>> 16, 2, maxRecord & 0xFFFF, maxRecord >>> 16, 0};
		OutputStream out = new FileOutputStream(file);
		for (int[] words : new int[][] {placeable, header})
			for (int w : words) {
				out.write(w & 0xFF);
				out.write((w >> 8) & 0xFF);
			}
		out.write(body);
		out.close();
	}
}
