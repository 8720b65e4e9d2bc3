/*
 * Filters a Swing file chooser by extension: extensions are stored lower-cased, and a file passes
 * if it is a directory or the text after its last dot, lower-cased, is one of them.
 */
package edu.calvevio.ikcap.KP;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension is one of the given ones, in any case.
 */
public class ExampleFileFilter extends FileFilter {
	List<String> extensions = new ArrayList<String>();
	String description = null;

	public ExampleFileFilter(String extension) {
		addExtension(extension);
	}

	public ExampleFileFilter(String extension, String description) {
		this(extension);
		this.description = description;
	}

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only the text after the last dot counts, so "a.tar.GZ" is checked as "gz", and a name
		// with no dot is refused.
		return dot > -1 && extensions.contains(name.substring(dot+1).toLowerCase());
	}

	public String getDescription() {
		String list = "";
		for (String extension : extensions)
			list += (list.length() == 0 ? "" : ", ") + "." + extension;
		return description == null ? list : description + " (" + list + ")";
	}
}
