package edu.calvevio.ikcap.KP.graphics;

/*
 * Define a very simplified interface to the graphics drawing layer.
 * Also allow different implementations of it.
 */
public interface IGraphics {

	/**
	 * Each measuring call takes the font explicitly, so it does not depend on the font passed to
	 * setFont.
	 */
	double getHeight (IFont titleFont, String tl);

	double getWidth (IFont fontByName, String tl);

	void setColor (IColor c);

	void fillOval (int a, int b, int c, int d);

	void fillPolygon(int[] x, int[] y, int n);

	void drawPolygon(int[] x, int[] y, int n);

	void fillRect(int a, int b, int c, int d);

	void drawRect(int a, int b, int c, int d);

	void setGradientPaint (int x1, int y1, IColor c1, int x2, int y2, IColor c2);

	void setFont (IFont font);

	int getAscent(IFont g);

	void drawString (String tl, int a, int b);

	void drawLine (int a, int b, int c, int d);

	void drawOval(int a, int b, int c, int d);

	void setStroke(Stroke bold);

	void setPaint(IColor black);

	/**
	 * Receives the recorded segments, winding rule and closed flag of the path.
	 */
	void draw(GeneralPath path);

	void rotate(double asin, int i, int j);

	void fill(GeneralPath path);

}
