package com.ElmeRen.jspDebugger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * Checks that a breakpoint on a JSP page line goes to the matching line of its translated Java
 * class, and that a stop there is shown back on the page line. The translated source is "package
 * t;" followed by a marker line and a print statement for each of the three page lines.
 */
public class JspSourceUITest {

	@Test(timeout = 60000)
	public void pageLineBreakpointAndStopMapThroughMarkers() throws Exception {
		File pages = new File("jsp/htdocs"), translated = new File("jsp/tmp");
		pages.mkdirs();
		translated.mkdirs();
		Files.write(new File(pages, "index.jsp").toPath(), "first\nsecond\nthird\n".getBytes());
		StringBuilder java = new StringBuilder("package t;\n");
		for (int n = 1; n <= 3; n++) {
			java.append("//__BajieSrvJspDbgLine  File /index.jsp at line ").append(n).append("\nout.print(\"").append(n).append("\");\n");
		}
		Files.write(new File(translated, "_s_index_D_jsp.java").toPath(), java.toString().getBytes());
		SourceSelector jspSelector = new SourceSelector(null, new JPanel(), ".jsp");
		jspSelector.addSrcLocation(pages);
		SourceSelector javaSelector = new SourceSelector(null, new JPanel(), "*.java");
		javaSelector.addSrcLocation(translated);

		final Vector added = new Vector();
		// The DbgBreakable only records added breakpoints and reports none as present, so a double
		// click always adds a breakpoint.
		jspSourceUI ui = new jspSourceUI("index.jsp", "_s_index_D_jsp.java", new DbgBreakable() {
			public void addBreakPoint(String sourcefile, int lineno) {
				added.add(sourcefile + ":" + lineno);
			}

			public void removeBreakPoint(String sourcefile, int lineno) {
			}

			public boolean hasBreakPointAt(String sourcefile, int lineno) {
				return false;
			}
		}, jspSelector, javaSelector);
		JFrame frame = new JFrame();
		frame.add(ui.getPane());
		// Showing the packed frame gives the JSP area a layout, which doubleClick needs to place
		// its event.
		frame.pack();
		frame.setVisible(true);
		JTextArea jspArea = (JTextArea) ((JScrollPane) ((JSplitPane) ui.getPane()).getLeftComponent()).getViewport().getView();

		DebuggerTest.doubleClick(jspArea, 1);
		assertEquals("[t._s_index_D_jsp:4]", added.toString());
		ui.stepAt(4);
		assertEquals(1, DebuggerTest.markedLine(jspArea, javaSourceUI.stepPainter));
		frame.dispose();
	}
}
