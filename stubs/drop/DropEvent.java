/*
 * Stand-in for the drop library's DropEvent (see SDrop): one dropped file.
 */
package drop;

import java.io.File;

public class DropEvent {
	File file;

	public DropEvent(File file) {
		this.file = file;
	}

	public boolean isFile() {
		return file.isFile();
	}

	/**
	 * The dropped file's absolute path.
	 */
	public String toString() {
		return file.getAbsolutePath();
	}
}
