package edu.calvevio.ikcap.KP.extra;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A stand-in for a browser's applet host, which no longer exists: it reads the applet tag of a
 * page, such as File > Save > Save morph applet writes, and runs KPApplet from it in a window.
 */
public class AppletHost implements AppletStub {
	URL page;
	HashMap<String, String> parameters = new HashMap<String, String>();

	public AppletHost(File file) throws IOException {
		page = file.toURI().toURL();
		// Only params written as name then value, in double quotes, are read, and a later
		// duplicate replaces an earlier one. The file is read as UTF-8.
		Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
			.matcher(Files.readString(file.toPath()));
		while (m.find())
			parameters.put(m.group(1), m.group(2));
	}

	public boolean isActive() {return true;}
	public URL getDocumentBase() {return page;}
	/**
	 * The page itself serves as code base, so relative names such as the saved KP files resolve
	 * beside it.
	 */
	public URL getCodeBase() {return page;}
	public String getParameter(String name) {return parameters.get(name);}
	public AppletContext getAppletContext() {return null;}
	public void appletResize(int width, int height) {}

	public static void main(String[] args) throws Exception {
		// args[0] is the page. The applet is started before its window exists.
		final KPApplet applet = new KPApplet();
		applet.setStub(new AppletHost(new File(args[0])));
		applet.init();
		applet.start();
		SwingUtilities.invokeLater(new Runnable() {public void run() {
			JFrame frame = new JFrame("KP applet: " + args[0]);
			frame.add(applet);
			frame.setSize(800, 640);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		}});
	}
}
