/*
 * Stand-in for the drop library (package drop), which no registry serves: a small working
 * replacement with only what slideCrusher calls. It puts a DropTarget on the sketch's window
 * surface and hands each dropped file to the sketch's public dropEvent(DropEvent).
 */
package drop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import processing.core.PApplet;

public class SDrop {

	public SDrop(PApplet parent) {
		new DropTarget((Component) parent.getSurface().getNative(), new DropTargetAdapter() {
			public void drop(DropTargetDropEvent event) {
				event.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					// Only file lists are read, so a dropped URL or text is refused here, while
					// the sDrop library passes those to the sketch too.
					List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					Method dropEvent = parent.getClass().getMethod("dropEvent", DropEvent.class);
					for (Object file : files) {
						try {
							dropEvent.invoke(parent, new DropEvent((File) file));
						} catch (InvocationTargetException e) {
							// the sketch's handler failed on this file: print it, the window goes on
							e.getCause().printStackTrace();
						}
					}
					event.dropComplete(true);
				} catch (Exception e) {
					e.printStackTrace();
					event.dropComplete(false);
				}
			}
		});
	}
}
