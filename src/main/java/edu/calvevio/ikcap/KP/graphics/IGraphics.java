/*
 * Declares the drawing operations the graph code needs. These are text measurement for a given
 * font, filled and outlined shapes on integer coordinates, colour, gradient, stroke and font
 * settings, rotation about a point, and drawing or filling a GeneralPath.
 */
package edu.calvevio.ikcap.KP.graphics;

/*
 * Define a very simplified interface to the graphics drawing layer.
 * Also allow different implementations of it.
 */
public interface IGraphics {

	double getHeight (IFont font, String text);

	double getWidth (IFont font, String text);

	void setColor (IColor color);

	void fillOval (int x, int y, int width, int height);

	/**
	 * The vertices come as parallel x and y arrays, with the vertex count given separately in
	 * points.
	 */
	void fillPolygon(int[] x, int[] y, int points);

	void drawPolygon(int[] x, int[] y, int points);

	void fillRect(int x, int y, int width, int height);

	void drawRect(int x, int y, int width, int height);

	void setGradientPaint (int x1, int y1, IColor c1, int x2, int y2, IColor c2);

	void setFont (IFont font);

	int getAscent(IFont font);

	void drawString (String text, int x, int y);

	void drawLine (int x1, int y1, int x2, int y2);

	void drawOval(int x, int y, int width, int height);

	void setStroke(Stroke stroke);

	void setPaint(IColor color);

	void draw(GeneralPath path);

	void rotate(double theta, int x, int y);

	void fill(GeneralPath path);

}
