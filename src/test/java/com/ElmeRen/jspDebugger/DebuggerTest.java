/*
 * End-to-end tests that start demo.Target in a separate JVM with a JDWP socket agent, attach to it
 * over JDI and build a UIManager on that connection. Each test then drives the debugger window the
 * way a user would: it finds components by walking the Swing tree, clicks buttons and dispatches
 * synthetic mouse events. Before each test, freshProject writes a project file that points at
 * src/test/java and deletes the trigger file. After each test, stop releases the VM, kills the
 * process and disposes every window. Line numbers come from marker comments in Target.java, so
 * edits to that file do not break the expected values.
 */
package com.ElmeRen.jspDebugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives UIManager attached to the demo.Target debuggee, as a user would through the window.
 */
public class DebuggerTest {

	/**
	 * Project root, from the basedir property or two levels up; the source and class paths below
	 * are resolved against it.
	 */
	static final File BASE = new File(System.getProperty("basedir", "../.."));
	static final File SRC = new File(BASE, "src/test/java");
	/**
	 * Passed to Target as its first argument; creating this file makes Target start calling
	 * nested().
	 */
	static final File TRIGGER = new File("load-inner").getAbsoluteFile();

	private Process debuggee;
	private VirtualMachine vm;
	private UIManager ui;
	private Frame frame;

	@Before
	public void freshProject() throws Exception {
		// The project file UIManager loads: a single SRCLOC entry makes src/test/java the only
		// Java source location.
		Files.write(new File("default.txt").toPath(), ("SRCLOC: " + SRC.getAbsolutePath() + "\n").getBytes());
		TRIGGER.delete();
	}

	@After
	public void stop() {
		if (vm != null) {
			vm.dispose();
		}
		if (debuggee != null) {
			debuggee.destroyForcibly();
		}
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test(timeout = 60000)
	public void sourceDirsAddAndRemove() throws Exception {
		start();
		JList list = (JList) find(frame, c -> c instanceof JList && ((JList) c).getModel().getSize() == 1);
		// The watcher is started before the click so it can cancel the chooser the click opens;
		// cancelling must leave the list at its one entry.
		whenDialogShows(d -> {
			JFileChooser chooser = (JFileChooser) find(d, c -> c instanceof JFileChooser);
			chooser.setSelectedFile(BASE.getAbsoluteFile());
			chooser.cancelSelection();
		});
		button("Set Java SourcePath").doClick();
		assertEquals(1, list.getModel().getSize());

		// A right-button press flagged as a popup trigger opens the list's context menu; its
		// "Remove ..." item is then found across all windows, because the popup is outside the
		// frame.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true));
		((JMenuItem) findInWindows(c -> c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith("Remove "))).doClick();
		assertEquals(0, list.getModel().getSize());
		assertEquals(0, javaTree().getModel().getChildCount(javaTree().getModel().getRoot()));

		// The location is added back through the list's PopupListener selector, without a chooser.
		// This checks that the list and the tree both refill.
		for (Object l : list.getMouseListeners()) {
			if (l instanceof PopupListener) {
				((PopupListener) l).selector.addSrcLocation(SRC);
			}
		}
		assertEquals(1, list.getModel().getSize());
		assertTrue(child(javaTree(), (TreeNode) javaTree().getModel().getRoot(), "demo") != null);
	}

	@Test(timeout = 60000)
	public void openSourceFromTree() throws Exception {
		start();
		JTree tree = javaTree();
		TreeNode demo = child(tree, (TreeNode) tree.getModel().getRoot(), "demo");
		tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) child(tree, demo, "Target.java")).getPath()));
		assertTrue(sourceArea().getText().contains("public class Target"));
	}

	@Test(timeout = 60000)
	public void breakpointStopShowsStackSourceAndWatches() throws Exception {
		JTextArea area = openTarget();
		// Double-clicking the "// next" line sets a breakpoint; Target calls tick every 20 ms, so
		// it stops there soon after.
		doubleClick(area, lineOf("// next"));
		waitFor(() -> button("Step").isEnabled() && button("Resume").isEnabled());
		assertEquals(lineOf("// next"), markedLine(area, javaSourceUI.stepPainter));
		assertEquals(lineOf("// next"), markedLine(area, javaSourceUI.breakPainter));

		JTree stack = (JTree) find(frame, c -> c instanceof JTree && ((JTree) c).getModel().getRoot().toString().equals("Available stack traces"));
		TreeNode top = (TreeNode) stack.getModel().getChild(stack.getModel().getRoot(), 0);
		assertEquals("demo.Target:" + (lineOf("// next") + 1), top.toString());
		TreeNode local = child(stack, top, "local :(int)");
		// The frame's first child holds the object's fields, which appear only after it is
		// expanded.
		TreeNode self = top.getChildAt(0);
		stack.expandPath(new TreePath(((DefaultMutableTreeNode) self).getPath()));
		assertTrue(child(stack, self, "count : (int )") != null);

		// Switching to another file first shows that selecting a stack node brings Target's source
		// back.
		ui.showSource("com/ElmeRen/jspDebugger/DebuggerTest.java", -1);
		stack.setSelectionPath(new TreePath(((DefaultMutableTreeNode) local).getPath()));
		assertTrue(sourceArea().getText().contains("public class Target"));

		Window watches = (Window) findInWindows(c -> c instanceof Frame && "Watches".equals(((Frame) c).getTitle()) && c.isShowing());
		assertTrue(find(watches, c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("local = ")) != null);
	}

	@Test(timeout = 60000)
	public void stepThenClearAndResume() throws Exception {
		JTextArea area = openTarget();
		int tick = lineOf("// tick");
		doubleClick(area, tick);
		waitFor(() -> button("Step").isEnabled());
		button("Step").doClick();
		waitFor(() -> button("Step").isEnabled() && markedLine(area, javaSourceUI.stepPainter) == tick + 1);

		// A second double click finds the breakpoint present and removes it; with no breakpoint
		// left, Resume lets Target run on and becomes disabled.
		doubleClick(area, tick);
		assertEquals(-1, markedLine(area, javaSourceUI.breakPainter));
		button("Resume").doClick();
		Thread.sleep(500);
		assertTrue(!button("Resume").isEnabled());
	}

	@Test(timeout = 60000)
	public void savedProjectBringsBreakpointsBack() throws Exception {
		doubleClick(openTarget(), lineOf("// tick"));
		button("Save project").doClick();
		String saved = new String(Files.readAllBytes(new File("default.txt").toPath()));
		assertTrue(saved.contains("BRKPNT:demo/Target.java," + lineOf("// tick")));
		// The first session is torn down here so that a second one can load the saved file.
		stop();
		// An entry for a file that does not exist is put first, with a CRLF ending; the dialog it
		// raises is dismissed by the watcher set up before start, and the real entry must still
		// take effect.
		Files.write(new File("default.txt").toPath(), ("BRKPNT:missing/Nope.java,3\r\n" + saved).getBytes());

		whenDialogShows(d -> d.dispose());
		start();
		waitFor(() -> button("Step").isEnabled());
		assertEquals(lineOf("// tick"), markedLine(sourceArea(), javaSourceUI.stepPainter));
	}

	@Test(timeout = 60000)
	public void nestedClassBreakpointSetBeforeItLoads() throws Exception {
		JTextArea area = openTarget();
		// The anonymous Runnable's class is loaded only when nested() first runs, so this
		// breakpoint is set before its class exists; creating the trigger file then makes Target
		// load that class and run the line.
		doubleClick(area, lineOf("// inner"));
		Files.write(TRIGGER.toPath(), new byte[0]);
		waitFor(() -> button("Step").isEnabled());
		assertEquals(lineOf("// inner"), markedLine(area, javaSourceUI.stepPainter));
	}

	private void start() throws Exception {
		int port;
		// Binding port 0 gets a free loopback port, which is released again before the debuggee
		// claims it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:" + port,
			"-cp", new File(BASE, "target/test-classes").getPath(), "demo.Target", TRIGGER.getPath())
			.redirectErrorStream(true).start();
		// With server=y the JDWP agent prints its "Listening for transport" line once it accepts
		// connections, so reading one line waits until attaching can succeed.
		new BufferedReader(new InputStreamReader(debuggee.getInputStream())).readLine();
		AttachingConnector con = null;
		for (Object c : Bootstrap.virtualMachineManager().attachingConnectors()) {
			if (((Connector) c).name().equals("com.sun.jdi.SocketAttach")) {
				con = (AttachingConnector) c;
			}
		}
		Map args = con.defaultArguments();
		((Connector.StringArgument) args.get("hostname")).setValue("localhost");
		((Connector.IntegerArgument) args.get("port")).setValue(port);
		vm = con.attach(args);
		ui = new UIManager(vm);
		// UIManager's constructor must already have shown the main window, since findInWindows
		// does not wait.
		frame = (Frame) findInWindows(c -> c instanceof Frame && ((Frame) c).getTitle().startsWith("Bajie Debugger") && c.isShowing());
	}

	private JTextArea openTarget() throws Exception {
		start();
		// -1 opens the file without asking for a particular line.
		ui.showSource("demo/Target.java", -1);
		return sourceArea();
	}

	private JTree javaTree() {
		return (JTree) find(frame, c -> c instanceof ExpTree && ((JTree) c).getModel().getRoot().toString().equals("rootdir"));
	}

	private JTextArea sourceArea() {
		// Relies on the source view being the first JTextArea in the frame's component tree.
		return (JTextArea) find(frame, c -> c instanceof JTextArea);
	}

	private AbstractButton button(String text) {
		return (AbstractButton) find(frame, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * Returns the zero-based index of the first line holding the marker, matching text-area line
	 * numbers; for Target.java, "// tick" gives 18 and "// inner" gives 25.
	 */
	static int lineOf(String marker) throws Exception {
		List lines = Files.readAllLines(new File(SRC, "demo/Target.java").toPath());
		for (int i = 0; i < lines.size(); i++) {
			if (((String) lines.get(i)).contains(marker)) {
				return i;
			}
		}
		throw new AssertionError(marker);
	}

	/**
	 * Gives the line of the first highlight painted by this painter, or -1 when there is none.
	 */
	static int markedLine(JTextArea area, Highlighter.HighlightPainter painter) {
		try {
			for (Highlighter.Highlight h : area.getHighlighter().getHighlights()) {
				if (h.getPainter() == painter) {
					return area.getLineOfOffset(h.getStartOffset());
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return -1;
	}

	/**
	 * Runs on the event thread. validate lays the area out so modelToView2D has real bounds. The
	 * event lands 2 px into the line at mid-height with a click count of 2, the count javaSourceUI
	 * acts on.
	 */
	static void doubleClick(JTextArea area, int line) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				area.getParent().validate();
				Rectangle r = area.modelToView2D(area.getLineStartOffset(line)).getBounds();
				area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + r.height / 2, 2, false));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Matches children by toString, using the tree's model; returns null when none matches.
	 */
	static TreeNode child(JTree tree, TreeNode node, String name) {
		for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
			if (tree.getModel().getChild(node, i).toString().equals(name)) {
				return (TreeNode) tree.getModel().getChild(node, i);
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms and fails after 20 s, well inside each test's 60 s timeout.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Waits on a background thread for any showing JDialog, then hands it to the action on the
	 * event thread.
	 */
	static void whenDialogShows(Consumer<JDialog> action) {
		new Thread(() -> {
			try {
				waitFor(() -> dialog() != null);
				SwingUtilities.invokeAndWait(() -> action.accept(dialog()));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * Depth-first search that tests a node before its children. A JMenu's items are reached
	 * through getMenuComponents, because they sit in its popup rather than among its components.
	 */
	static Component find(Component c, Predicate<Component> m) {
		if (c == null) {
			return null;
		}
		if (m.test(c)) {
			return c;
		}
		Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
			: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component k : children) {
			Component r = find(k, m);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	static Component findInWindows(Predicate<Component> m) {
		for (Window w : Window.getWindows()) {
			Component r = find(w, m);
			if (r != null) {
				return r;
			}
		}
		// Unlike find, a miss here fails the test at once.
		throw new AssertionError("no such component");
	}
}
