/*
 * Lists the local variables visible in a suspended thread's current stack frame in a separate
 * window; each updateWatch call rebuilds one label per variable, then repacks and shows the
 * window.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;

import java.awt.GridLayout;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A window for the watched variables
 */
public class WatchPoints {

	private final JFrame watchFrame = new JFrame("Watches");

	private final JPanel watchPanel = new JPanel(new GridLayout(0, 1)); // contains all watch components

	/**
	 * constructor
	 */
	public WatchPoints() {
		this.watchFrame.getContentPane().add(this.watchPanel);
		this.watchFrame.pack();
	}

	public void hide() {
	}

	public void show() {
		this.watchFrame.show();
	}

	public void updateWatch(ThreadReference threadRef) {
		// Earlier labels are cleared first so each stop shows only the current frame's variables.
		this.watchPanel.removeAll();
		try {
			// Frame 0 is the thread's topmost frame; JDI throws if the thread is not suspended,
			// landing in the catch below.
			final StackFrame frame = threadRef.frame(0);
			for (Iterator it = frame.visibleVariables().iterator(); it.hasNext();) {
				final LocalVariable var = (LocalVariable) it.next();
				final StackSelectorPan.selObj val = new StackSelectorPan.selObj(frame.getValue(var), var.name(), frame);
				this.watchPanel.add(new JLabel(var.name() + " = " + val.getValStr()));
			}
		} catch (Exception e) {
			this.watchPanel.add(new JLabel("No local variable information: " + e));
		}
		// Repacked because the row count changes with each update.
		this.watchFrame.pack();
		show();
	}
}
