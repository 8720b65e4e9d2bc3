/*
 * Describes a file by directory, base name and extension, each an empty string until set; Email
 * holds these as attachments.
 */
package edu.calvevio.ikcap.KP.extra;

public class File {
	public String extension = "";
	public String basename = "";
	public String directory = "";
	
	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String newExtension) {
		extension = newExtension;
	}
	
	public String getBasename() {
		return basename;
	}
	
	public void setBasename(String newBasename) {
		basename = newBasename;
	}

	public String getDirectory() {
		return directory;
	}
	
	public void setDirectory(String newDirectory) {
		directory = newDirectory;
	}

}
