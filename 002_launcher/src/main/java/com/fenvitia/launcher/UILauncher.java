package com.fenvitia.launcher;

import com.fenvitia.launcher.util.Loader;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher window. report calls come from the launcher thread, and the render thread reads the
 * latest one. Both sides go through the same lock.
 */
public class UILauncher extends JFrame {
	private static final long serialVersionUID = 2390298251805792027L;

	private static final Logger log = LoggerFactory.getLogger(UILauncher.class);

	private final UIProgressCanvas canvas;
	private final Object lock = new Object();
	private Thread thread;
	/**
	 * Gives the canvas something to draw before the first report call.
	 */
	private Report report = Report.as(0, "Initializing launcher", "");

	/**
	 * Initializes the launcher and it's rendering frame.
	 */
	public UILauncher() {
		super("Divination Launcher");
		this.canvas = new UIProgressCanvas(this);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		add(canvas);
		pack();
		setLocationRelativeTo(null);
		// The frame is shown and the render thread started during construction, so constructing a
		// UILauncher opens the window.
		setVisible(true);
		setResizable(false);

		URL ico = Loader.getResource("assets", "speced_icon.png");
		if (ico != null) {
			try {
				setIconImage(ImageIO.read(ico));
			} catch (IOException e) {
				log.error("Failed to load resource: [{}].", ico, e);
			}
		} else {
			log.warn("Unable to find resource: [speced_icon.png]");
		}

		this.thread = new Thread(canvas, "UI-Thread");
		this.thread.setPriority(Thread.MIN_PRIORITY);
		// Daemon, so rendering never keeps the JVM alive on its own.
		this.thread.setDaemon(true);
		this.thread.start();

	}

	/**
	 * Reports progress to be rendered on the canvas.
	 * 
	 * @param progress Progress as an integer 0-100.
	 * @param main Text to render on top.
	 */
	public void report(int progress, String main, String info) {
		Report report = Report.as(progress, main, info);
		// The lock makes the new report visible to the render thread.
		synchronized (this.lock) {
			this.report = report;
		}
	}
	
	public void report(int progress, String main) {
		Report2 report = Report2.as(progress, main);
		synchronized (this.lock) {
			this.report = Report.as(report.progress, report.main, "");
		}
	}

	/**
	 * The current report that the launcher is reporting.
	 */
	public Report report() {
		Report report;
		synchronized (this.lock) {
			report = this.report;
		}
		return report;
	}

	/**
	 * Terminates the UI and closes the frame.
	 */
	public void destroy() {
		// The interrupt alone does not stop rendering. The loop ends only when canvas.destroy
		// clears its running flag.
		this.thread.interrupt();
		this.canvas.destroy();
		this.setVisible(false);
	}

}
