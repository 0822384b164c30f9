/*
 * Shows one source file in a read-only, scrollable text area and keeps its breakpoint and
 * current-step highlights in step with the debugger. Lines are zero-based text-area lines
 * throughout. A double click asks the DbgBreakable whether that line already has a breakpoint and
 * then calls softwareRemoveBreakPoint or softwareAddBreakPoint. Those methods update the debugger
 * first and the pink highlight second. stepAt moves a single cyan mark and scrolls to it. The
 * class name passed to the debugger is built once, in the constructor, from the file's package
 * declaration.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Read-only view of one source file; a double click on a line toggles its breakpoint.
 */
public class javaSourceUI implements SourceUI {

	/**
	 * Shared static painters, so a highlight's kind can be told by painter identity;
	 * DebuggerTest.markedLine compares with == against these two fields.
	 */
	static final Highlighter.HighlightPainter breakPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.PINK);
	static final Highlighter.HighlightPainter stepPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.CYAN);

	private final JTextArea textArea;
	private final JScrollPane pane;
	private final String fileName;
	private final String className;
	private final DbgBreakable breakable;

	/**
	 * Maps an Integer line to the highlight tag marking its breakpoint.
	 */
	private final Hashtable breakMarks = new Hashtable();
	/**
	 * Tag of the one current-step highlight, or null when no step is shown.
	 */
	private Object stepMark = null;

	public javaSourceUI(File file, String fileName, DbgBreakable breakable) throws IOException {
		this.fileName = fileName;
		this.breakable = breakable;
		final String text = new String(Files.readAllBytes(file.toPath()));
		this.textArea = new JTextArea(text);
		this.textArea.setEditable(false);
		// Painted in the order added, so the step mark shows over a breakpoint mark.
		((DefaultHighlighter) this.textArea.getHighlighter()).setDrawsLayeredHighlights(false);
		this.pane = new JScrollPane(this.textArea);

		// The first line-start "package x.y;" gives the prefix; for Target.java with "package
		// demo;" the class name is "demo.Target", and a file with no package declaration gives
		// just "Target".
		final Matcher pkg = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(text);
		String name = file.getName();
		if (name.endsWith(".java")) {
			name = name.substring(0, name.length() - ".java".length());
		}
		this.className = pkg.find() ? pkg.group(1) + "." + name : name;

		this.textArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Single clicks are ignored, so only a double click toggles a breakpoint.
				if (e.getClickCount() != 2) {
					return;
				}
				try {
					final int line = textArea.getLineOfOffset(textArea.viewToModel2D(e.getPoint()));
					// The toggle decision rests on the debugger's state, not on breakMarks, so a
					// breakpoint set elsewhere is removed by a double click here.
					if (javaSourceUI.this.breakable.hasBreakPointAt(className, line)) {
						softwareRemoveBreakPoint(line);
					} else {
						softwareAddBreakPoint(line);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "Can't set breakpoint in " + className + ": " + ex);
				}
			}
		});
	}

	public String getUiFileClass() {
		return this.fileName;
	}

	public JComponent getPane() {
		return this.pane;
	}

	public void scrollTo(int lineno) {
		try {
			// Moving the caret to the line start brings that line into view; a negative line or
			// one past the end throws and is ignored below.
			this.textArea.setCaretPosition(this.textArea.getLineStartOffset(lineno));
		} catch (BadLocationException e) {
			// a line outside the file leaves the view where it is
		}
	}

	/**
	 * Only lines marked through this view are returned, as Strings, in Hashtable order rather than
	 * sorted.
	 */
	public Enumeration getBreakLines() {
		final Vector lines = new Vector();
		for (Enumeration en = this.breakMarks.keys(); en.hasMoreElements();) {
			lines.add(en.nextElement().toString());
		}
		return lines.elements();
	}

	public void stepAt(int lineno) {
		// The old step mark is removed first, so at most one line is cyan at a time.
		if (this.stepMark != null) {
			this.textArea.getHighlighter().removeHighlight(this.stepMark);
			this.stepMark = null;
		}
		try {
			this.stepMark = markLine(lineno, stepPainter);
		} catch (BadLocationException e) {
			// If marking fails, stepMark stays null and the view still scrolls to the line, which
			// for a line outside the file does nothing.
			System.out.println("Can't mark line " + lineno + " of " + this.fileName);
		}
		scrollTo(lineno);
	}

	public void softwareAddBreakPoint(int lineno) throws AbsentInformationException, BadLocationException {
		// The debugger is called first; if it throws, no highlight is added. A line that is
		// already marked keeps its one highlight and gets no second one.
		this.breakable.addBreakPoint(this.className, lineno);
		if (this.breakMarks.get(new Integer(lineno)) == null) {
			this.breakMarks.put(new Integer(lineno), markLine(lineno, breakPainter));
		}
	}

	public void softwareRemoveBreakPoint(int lineno) throws AbsentInformationException, BadLocationException {
		// If the debugger throws, the highlight stays; a line that has no mark only calls the
		// debugger.
		this.breakable.removeBreakPoint(this.className, lineno);
		final Object mark = this.breakMarks.remove(new Integer(lineno));
		if (mark != null) {
			this.textArea.getHighlighter().removeHighlight(mark);
		}
	}

	/**
	 * Highlights from the line's start offset to its end offset, which includes the trailing
	 * newline, and returns the tag needed to remove the highlight later. An out-of-range line
	 * throws BadLocationException.
	 */
	private Object markLine(int lineno, Highlighter.HighlightPainter painter) throws BadLocationException {
		return this.textArea.getHighlighter().addHighlight(this.textArea.getLineStartOffset(lineno), this.textArea.getLineEndOffset(lineno), painter);
	}
}
