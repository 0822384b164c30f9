package com.ElmeRen.jspDebugger;

import com.sun.jdi.ThreadReference;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window for the watched variables
 */
public class WatchPoints {

	private final JFrame watchFrame = new JFrame("Watches");

	private final JPanel watchPanel = new JPanel(); // contains all watch components

	/**
	 * constructor
	 */
	public WatchPoints() {
		// The frame is packed here but stays hidden until show is called.
		this.watchFrame.getContentPane().add(this.watchPanel);
		this.watchFrame.pack();
	}

	public void hide() {
	}

	public void show() {
		this.watchFrame.show();
	}

	public void updateWatch(ThreadReference threadRef) {
	}
}
