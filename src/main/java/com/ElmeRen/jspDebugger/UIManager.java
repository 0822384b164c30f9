package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.text.BadLocationException;

/**
 * It manages all the ui interaction
 * It's in charge of creating source ui component for open source file
 * two types of source files:
 * jsp: it includes two ui component, the orginal jsp file, and the jsp tranferred ".java" file
 * class: only one ui component is created for java source file
 */
public class UIManager implements IUiMngr {

	private final SourceSelector javaSelector;
		// selecting java source from a selected directory
		// directories are organized into a tree structure

	private final SourceSelector jspSelector;
		// selecting jsp source from a selected directory
		// directories are organized into a tree structure

	private final SourceSelector compiledJspSelector;
		// selecting tansfered *.java file as source

	private final Hashtable sourceUIs = new Hashtable();
		// stores the opened associations of class/sourceFile vs SourceUI

	private final DbgCore dbgCore;

	private final JPanel sourcePanel = new JPanel(new BorderLayout());
	private final JPanel stackPanel  = new JPanel(new BorderLayout());
	private final JPanel javaSelectorTopPanel        = new JPanel(new BorderLayout());
	private final JPanel javaSelectorBottomPanel     = new JPanel(new BorderLayout());
	private final JPanel jspSelectorTopPanel    = new JPanel(new BorderLayout());
	private final JPanel jspSelectorBottomPanel = new JPanel(new BorderLayout());

        // =============project saving/loading===========
        // saved project items are:
        // source directories and the breakpoints of the opened files listed here
	private final Hashtable breakpointFiles = new Hashtable();
	private String projectFileName = "default.txt";


	/**
	 * a map to link the class name to its jsp source file name
	 */
	private final Hashtable java2JspMapping = new Hashtable();

	private final WatchPoints watchPoints = new WatchPoints();
	private final JButton stepButton = new JButton("Step");
	private final JButton resumeButton = new JButton("Resume");

	/**
	 * Order matters: the selectors must exist before buildUi runs, because buildUi loads the
	 * default project, which resolves sources through them.
	 */
	public UIManager(VirtualMachine vm) throws Exception {

		dbgCore = new DbgCore(vm, this);
		jspSelector = new SourceSelector(this, this.jspSelectorTopPanel, ".jsp");
		{
			// The relative "htdocs" directory, resolved against the working directory, is added to
			// the jsp selector only if it exists.
			File tmpDir = new File("htdocs");
			if (tmpDir.exists() && tmpDir.isDirectory()) {
				this.jspSelector.addSrcLocation(tmpDir);
			}
			}
		javaSelector = new SourceSelector(this, this.javaSelectorTopPanel, ".java");
		// This panel is never placed in the frame. The selector only resolves transferred .java
		// files under defaultTmp/htdocs/_BajieJspTemp.
		this.compiledJspSelector = new SourceSelector(this, new JPanel(), "*.java");
		compiledJspSelector.addSrcLocation(new File("defaultTmp/htdocs/_BajieJspTemp"));
		buildUi();
	}

	private void buildUi() {
		final JFrame frame = new JFrame("Bajie Debugger 0.1");
		// a selector panel will have two sub panels, one for source navigating,
		// the other holds the selected selection


		this.javaSelectorBottomPanel.add(javaSelector.getPane());
		this.jspSelectorBottomPanel.add(jspSelector.getPane());

		final Container allPanel = new JPanel(new BorderLayout());
		frame.getContentPane().add(allPanel);
		final JSplitPane leftAndRightPan = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		allPanel.add(leftAndRightPan);
		this.sourcePanel.add(new JButton("No Source Selected"), "Center");
		this.stackPanel.add(new JButton("stack"));
		leftAndRightPan.setLeftComponent(this.sourcePanel);
		final JSplitPane topAndBottomPan = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftAndRightPan.setRightComponent(topAndBottomPan);
		topAndBottomPan.setLeftComponent(this.stackPanel);

		final JSplitPane javaSelPan = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		javaSelPan.setTopComponent(this.javaSelectorTopPanel);
		javaSelPan.setBottomComponent(this.javaSelectorBottomPanel);

		final JSplitPane jspSelPan = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jspSelPan.setTopComponent(this.jspSelectorTopPanel);
		jspSelPan.setBottomComponent(this.jspSelectorBottomPanel);

		final JTabbedPane selectorTabPane = new JTabbedPane();
		selectorTabPane.add("Java Sources", javaSelPan);
		selectorTabPane.add("Jsp Sources", jspSelPan);
		topAndBottomPan.setRightComponent(selectorTabPane);

		final JPanel dbgButtonPanel = new JPanel();
		allPanel.add(dbgButtonPanel, BorderLayout.SOUTH);
		this.resumeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UIManager.this.dbgCore.resume();
				disableStepButtons();
			}
		});
		dbgButtonPanel.add(this.resumeButton);
		this.stepButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UIManager.this.dbgCore.step();
				disableStepButtons();
			}
		});
		dbgButtonPanel.add(this.stepButton);
		// Both debugger buttons start disabled and are enabled only by notifySuspended.
		disableStepButtons();
		// build menues here
		final JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		final JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		final JMenuItem openProject = new JMenuItem("Open project");
		fileMenu.add(openProject);
		openProject.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				final FileDialog fdlg = new FileDialog(frame);
				fdlg.show();
				// getFile returns null when the dialog is cancelled.
				if (fdlg.getFile() == null) {
					return;
				}
				final File f = new File(fdlg.getDirectory(), fdlg.getFile());
				try {
					final BufferedReader freader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					loadProject(freader, frame);
					// The project name changes only after a successful load, so a failed load
					// keeps saving to the previous file.
					UIManager.this.projectFileName = f.getPath();
				} catch (Exception e1) {
					System.out.println("Can't open project file " + f + ": " + e1);
				}
			}

		});
		final JMenuItem saveProject = new JMenuItem("Save project");
		fileMenu.add(saveProject);
		saveProject.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					// FileWriter truncates the existing project file before it is rewritten.
					final OutputStreamWriter ow = new FileWriter(UIManager.this.projectFileName);
					try {
						saveProject(ow);
					} finally {
						ow.close();
					}
				} catch (IOException e1) {
					System.out.println("can't save project " + e1);
				}
			}

		});
		final JMenu selectMenu = new JMenu("Select Source");
		menuBar.add(selectMenu);
		final JMenuItem addSrcDirLoc = new JMenuItem("Set Java SourcePath");
		selectMenu.add(addSrcDirLoc);
		addSrcDirLoc.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				UIManager.this.javaSelector.usrChooseSrc();
			}
		});
		// menu build done
		frame.pack();
		frame.setSize(500, 420);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				// The target is resumed and its breakpoints are deleted before dispose, so it is
				// not left suspended or stopping once the debugger detaches.
				dbgCore.getVM().resume();
				dbgCore.getVM().eventRequestManager().deleteAllBreakpoints();
				dbgCore.getVM().dispose();
				System.exit(0);
			}

		});
		frame.show();
		// This auto-loads default.txt from the working directory. Any failure, including a missing
		// file, is ignored.
		try {
			final BufferedReader freader = new BufferedReader(new InputStreamReader(new FileInputStream(this.projectFileName)));
			loadProject(freader, frame);
		} catch (Exception e1) {
			// no default file
		}
	}

	/**
	 *   loading a project includes the followings:
	 *   load the source path into selector
	 *   load the break points
	 */
	private final void loadProject(BufferedReader freader, JFrame frame) throws IOException, AbsentInformationException, BadLocationException {
		String line;
		// Lines with an unknown prefix are skipped. Example: "BRKPNT: foo/Bar.java, 12" gives the
		// file "foo/Bar.java" and line 12.
		try {
			while ((line = freader.readLine()) != null) {
				if (line.startsWith("SRCLOC:")) {
					line = line.substring("SRCLOC:".length()).trim();
					final File f = new File(line);
					if (f.exists() && f.isDirectory()) {
						this.javaSelector.addSrcLocation(f);
					} else {
						JOptionPane.showMessageDialog(frame, "Loading Java dirs: File " + f + " is not a directory");
					}
					continue;
				} else if (line.startsWith("JSPSRCLOC:")) {
					line = line.substring("JSPSRCLOC:".length()).trim();
					final File f = new File(line);
					if (f.exists() && f.isDirectory()) {
						this.jspSelector.addSrcLocation(f);
					} else {
						JOptionPane.showMessageDialog(frame, "Loading jsp dirs: File " + f + " is not a directory");
					}
					continue;
				} else if (line.startsWith("BRKPNT:")) {
					line = line.substring("BRKPNT:".length()).trim();
					final StringTokenizer stk = new StringTokenizer(line, ",");
					final String fileclass = (String) stk.nextElement();
					// The file is recorded before its line number is parsed, so saveProject later
					// writes back this file's breakpoints, as it does for every file opened.
					this.breakpointFiles.put(fileclass, "");
					// A line without a comma throws here, which ends the load and leaves the remaining
					// lines unread.
					final String lineNo = ((String) stk.nextElement()).trim();
					final SourceUI srcu = getSourceUI(fileclass);
					if (srcu != null) {
						srcu.softwareAddBreakPoint(Integer.parseInt(lineNo));
					}
				}
			}
		} finally {
			freader.close();
		}
	}

	/**
	 *  Saving the source dirs and the break points of the known files
	 */
	private final void saveProject(Writer ow) throws IOException {
	   // save the source dirs information
		for (final Enumeration enu = this.javaSelector.getSrcDirs().elements(); enu.hasMoreElements();) {
			final File srcDir = (File) enu.nextElement();
			// Absolute paths with CRLF endings. The loader trims after the prefix, so the space
			// after it is harmless.
			ow.write("SRCLOC: " + srcDir.getAbsolutePath() + "\r\n");
		}
		for (final Enumeration enu = this.jspSelector.getSrcDirs().elements(); enu.hasMoreElements();) {
			final File srcDir = (File) enu.nextElement();
			ow.write("JSPSRCLOC: " + srcDir.getAbsolutePath() + "\r\n");
		}
	   // save the breakpoints
		for (Enumeration enu = this.breakpointFiles.keys(); enu.hasMoreElements();) {
			final String key = (String) enu.nextElement();
			// A failure for one file is logged and skipped, so the other files are still saved.
			try {
			   	final SourceUI  srcu = getSourceUI(key);
				for (Enumeration brksEnum = srcu.getBreakLines(); brksEnum.hasMoreElements();) {
					final String breakLine = (String) brksEnum.nextElement();
					// The name written comes from the SourceUI, not the stored key.
					ow.write("BRKPNT:" + srcu.getUiFileClass() + "," + breakLine + "\r\n");
				}
			} catch (Exception e) {
				System.out.println("Error save break points for file " + key);
			}
		}
	}

	/*
	 *  records which jsp source file a class name belongs to
	 */
	public final void addJava2JspMapping(String className, String jspFileName) {
		this.java2JspMapping.put(className, jspFileName);
	}

	private String toJspSourceName(String originalFileName) {
		// Backslashes are normalised only for the test. replace keeps the length, so the substring
		// below is still correct on the original string.
		if (!originalFileName.replace('\\', '/').startsWith("defaultTmp/htdocs/_BajieJspTemp/")) {
			return originalFileName;
		}
		final String fileName = originalFileName.substring("defaultTmp/htdocs/_BajieJspTemp/".length());
		// The last 5 characters (".java") are removed before the lookup. Example:
		// ".../_BajieJspTemp/Foo.java" passes "Foo". The first character of the result is dropped.
		return jspSourceUI.getJspFileName(fileName.substring(0, fileName.length() - 5)).substring(1);
	}

	/**
	 * Returns a cached SourceUI, or creates and caches one. It returns null after showing a dialog
	 * when the source cannot be resolved.
	 */
	private SourceUI getSourceUI(String fileName) throws IOException {

		boolean isOrginalJsp = fileName.toLowerCase().endsWith(".jsp");
		boolean isJavaTransferedJsp = fileName.replace('\\', '/').startsWith("defaultTmp/htdocs/_BajieJspTemp/");
		SourceUI sourceUI;
		if (!isJavaTransferedJsp && !isOrginalJsp) {
			// case of java file
			sourceUI = (SourceUI) this.sourceUIs.get(fileName);
			if (sourceUI == null) {
				final File f = this.javaSelector.resolveSrc(fileName);
				if (f == null) {
					JOptionPane.showMessageDialog(null, "Can't find source " + fileName);
					return null;
				}
				sourceUI = new javaSourceUI(f, fileName, this.dbgCore);
				this.sourceUIs.put(fileName, sourceUI);
				this.breakpointFiles.put(sourceUI.getUiFileClass(), "");
			}
			return sourceUI;
		}
		// case of jsp orginal file with ".jsp" or java transfered ".java"
		String originalFileName = "";
		// if it is a transfered file, convert it to an original file name
		if (isJavaTransferedJsp) {
			originalFileName = toJspSourceName(fileName);
			// The cache key for a jsp is the transferred name without the temp prefix.
			fileName = fileName.substring("defaultTmp/htdocs/_BajieJspTemp/".length());
		}
		// if it is orginal file, convert it to a transfered name for the cache to use
		if (isOrginalJsp) {
			originalFileName = fileName;
			// This maps a .jsp name to the same key its transferred .java file gets, so both share
			// one SourceUI.
			fileName = jspSourceUI.getClassNameFromOrgJsp(fileName) + ".java";
		}

		sourceUI = (SourceUI) this.sourceUIs.get(fileName);
		if (sourceUI == null) {
			// Resolution always goes through the jsp selector using the original jsp name.
			final File f = this.jspSelector.resolveSrc(originalFileName);
			if (f == null) {
				JOptionPane.showMessageDialog(null, "Can't find jsp source " + fileName);
				return null;
			}
			sourceUI = new jspSourceUI(originalFileName, fileName, this.dbgCore, this.jspSelector, this.compiledJspSelector);
			this.sourceUIs.put(fileName, sourceUI);
			this.breakpointFiles.put(sourceUI.getUiFileClass(), "");
		}
		return sourceUI;
	}

	public void showSource(String fileName, int pos) throws IOException {
		 SourceUI srcu = getSourceUI(fileName);
		 this.sourcePanel.removeAll();
		 // On failure the panel shows a label instead, so it is never left empty.
		 if (srcu != null && srcu.getPane() != null) {
                              this.sourcePanel.add(srcu.getPane());
		 } else {
		 	this.sourcePanel.add(new JLabel("Failed to open file " + fileName));
		 }
		 this.sourcePanel.updateUI();
		 // A pos of 0 or less opens the file without scrolling.
		 if (pos > 0 && srcu != null) {
                              srcu.scrollTo(pos);
		 }
	}

	public void updateWatch(ThreadReference thr) {
		this.watchPoints.updateWatch(thr);
	}

	public void showCurThread(ThreadReference thr) {
		try {
			this.stackPanel.removeAll();
			// The stack view is rebuilt for each thread. Any failure is reported in a dialog
			// rather than thrown.
			StackSelectorPan ssp = new StackSelectorPan(thr, this);
                              this.stackPanel.add(ssp.getPan());
                              this.stackPanel.updateUI();
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "can't show stack " + e1);
			e1.printStackTrace();
		}

	}

	public void setStepPos(String cls, int pos) throws IOException {
		// This must run first, because showSource creates and caches the SourceUI that is looked
		// up below.
		showSource(cls, pos); // open the file first
		// The prefix is stripped to match the cache key used for transferred files.
		if (cls.replace('\\', '/').startsWith("defaultTmp/htdocs/_BajieJspTemp/")) {
			cls = cls.substring("defaultTmp/htdocs/_BajieJspTemp/".length());
		}
		SourceUI sourceUI = (SourceUI) this.sourceUIs.get(cls);
		if (sourceUI == null) {
			return;
		}
		sourceUI.stepAt(pos);
	}

	public void notifySuspended() {
		        	// The buttons are re-enabled only on suspension. Each click disables them, so
		        	// no second command is sent while the VM is running.
		        	this.resumeButton.setEnabled(true);
				this.stepButton.setEnabled(true);
	}

	private final void disableStepButtons() {

				this.resumeButton.setEnabled(false);
				this.stepButton.setEnabled(false);

	}
}
