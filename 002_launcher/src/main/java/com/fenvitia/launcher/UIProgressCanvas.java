/*
 * Draws the launcher's progress panel on a dedicated thread, started by UILauncher, that loops
 * until destroy clears the running flag. About every 20 ms it pulls the current Report from
 * UILauncher.report() and repaints through a triple-buffer strategy: a black background, a
 * red-bordered bar filled to the report's progress, and centred bold main text with italic info
 * text below. The running flag is shared between the render thread and the caller of destroy, so
 * both access it only under lock.
 */
package com.fenvitia.launcher;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferStrategy;

public class UIProgressCanvas extends Canvas implements Runnable {

	private static final long serialVersionUID = -8206352781375551516L;

	private static final Font BOLD = new Font("Helvetica", Font.BOLD, 13);
	private static final Font ITALIC = new Font("Helvetica", Font.ITALIC, 13);
	private static final Color PROGRESSTEXT_COLOR = new Color(179, 155, 0);
	private final UILauncher launcher;
	private final Object lock = new Object();
	/**
	 * Read only through isRunning and written only by destroy, both under lock.
	 */
	private boolean running = true;

	public UIProgressCanvas(UILauncher launcher) {
		this.launcher = launcher;
		this.setPreferredSize(new Dimension(350, 70));
		this.setSize(this.getPreferredSize());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// 20,000,000 ns is 20 ms, so unprocessed counts how many frame intervals have elapsed.
		double ns = 20000000;
		long lastProcessed = System.nanoTime();
		double unprocessed = 0;

		while (isRunning()) {
			// Calculate the time differences.
				long now = System.nanoTime();
				
				unprocessed +=(now-lastProcessed)/(ns);
				lastProcessed = now;
				
				if(unprocessed >= 1.0) {
					// Reset to zero rather than decremented, so late frames are dropped and at
					// most one render happens per pass.
					unprocessed = 0;
					render();
				}
				
				
				try {
					Thread.sleep(20);
				} catch(InterruptedException e) {
					// Restores the interrupt flag; the loop still ends only when isRunning returns
					// false.
					Thread.currentThread().interrupt();
				}
					
			}
	}

	/**
	 * Renders this gui.
	 */
	private void render() {
		BufferStrategy bufferStrategy = getBufferStrategy();
		// The first frame only creates the buffer strategy; drawing starts on the following pass.
		if (bufferStrategy == null) {
			createBufferStrategy(3);
			requestFocus();
			return;
		}

		Graphics graphics = bufferStrategy.getDrawGraphics();
		render(graphics);
		graphics.dispose();
		bufferStrategy.show();
	
		
	}

	/**
	 * Updates the current rendering context with new information.
	 */
	private void render(Graphics graphics) {
		graphics.setColor(Color.BLACK);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		FontMetrics italicMetrics =  getFontMetrics(ITALIC);
		FontMetrics boldMetrics = getFontMetrics(BOLD);
		Report report = this.launcher.report();

		int width = getWidth();
		int height = getHeight();
		int halfWidth = width / 2;
		int halfHeight = height / 2;
		int frameHalfWidth = 152;
		int border = 2;
		int frameOffset = 30;
		int frameWidth = 303;
		int frameHeight = 34;
		int barHalfWidth = 150;
		int progress = report.progress;


		int x, y;

		// Draw progress border.
		int frameTop = halfHeight - frameOffset;
		graphics.setColor(Color.RED);
		graphics.drawRect(halfWidth - frameHalfWidth, frameTop, frameWidth, frameHeight);
		// The fill starts 2 px inside the frame (152 minus 150) and is progress times 3 wide, so
		// 50 gives 150 px and 100 gives 300 px within the 303 px frame.
		graphics.fillRect(halfWidth - barHalfWidth, frameTop + border, progress * 3, 31);

		graphics.setColor(Color.WHITE);
		
		// Progress text.
		graphics.setFont(BOLD);
		// Centres the text: a 100 px string on the 350 px canvas starts at x 125.
		x = (width - boldMetrics.stringWidth(report.main)) / 2;
		y = frameTop + 22;
		graphics.drawString(report.main, x, y);

		// Info text.
		graphics.setFont(ITALIC);
		x = (width - italicMetrics.stringWidth(report.info)) / 2;
		// Baseline 5 + 58 = 63 at the preferred size, placing the info line below the frame.
		y = frameTop + 58;
		graphics.drawString(report.info, x, y);
	}

	/**
	 * Safely returns the current state of this canvas.
	 */
	private boolean isRunning() {
		boolean running;
		synchronized (this.lock) {
			running = this.running;
		}
		return running;
	}

	/**
	 * Stops this element from rendering on the canvas.
	 */
	public void destroy() {
		synchronized (this.lock) {
			this.running = false;
		}
	}

}
