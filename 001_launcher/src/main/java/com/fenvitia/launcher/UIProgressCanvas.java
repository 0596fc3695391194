/*
 * Draws a progress bar and two centred text lines from the launcher's current Report on its own
 * thread, at about 50 frames per second with a triple buffer. The loop runs until destroy clears
 * the running flag, which is read under a lock.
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
    private static final Font PLAIN = new Font("Helvetica", Font.PLAIN, 13);

    private static final Color PROGRESSBAR_COLOR = new Color(140, 17, 17);

    private final UILauncher launcher;
    private final Object lock = new Object();

    private boolean running = true;

    public UIProgressCanvas(final UILauncher launcher) {
        this.launcher = launcher;

        setPreferredSize(new Dimension(350, 70));
        setSize(getPreferredSize());
    }

    @Override
    public void run() {
        // ns is the number of nanoseconds per frame at 50 frames per second, which is 20,000,000.
        final double ns = 1000000000.0 / 50.0;

        long lastProcessed = System.nanoTime();
        double unprocessed = 0.0;

        while (isRunning()) {
            long now = System.nanoTime();

            // Once elapsed frames reach one, a single frame is drawn and the count resets to zero,
            // so a late wakeup draws once instead of catching up.
            unprocessed += (now - lastProcessed) / ns;
            lastProcessed = now;

            if (unprocessed >= 1.0) {
                unprocessed = 0;
                render();
            }

            try {
                Thread.sleep(20L);
            } catch (InterruptedException ex) {
                // The interrupt is re-flagged and the loop goes on, so only the running flag ends
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void render() {
        BufferStrategy bufferStrategy = getBufferStrategy();

        // The first call only creates the buffers, and drawing starts on the next frame.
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

    private void render(final Graphics graphics) {
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        FontMetrics plainMetrics = getFontMetrics(PLAIN);
        FontMetrics boldMetrics = getFontMetrics(BOLD);

        Report report = launcher.report();

        int width = getWidth();
        int height = getHeight();
        
        int halfWidth = width / 2;
        // At the preferred 350 by 70 size, vertical is 5 and the outline spans x 23 to 326. A
        // progress of 100 fills 300 pixels from x 25, which stays inside the outline.
        int vertical = height / 2 - 30;

        graphics.setColor(PROGRESSBAR_COLOR);
        graphics.drawRect(halfWidth - 152, vertical, 303, 34);
        graphics.fillRect(halfWidth - 150, vertical + 2, report.progress * 3, 31);

        graphics.setColor(Color.WHITE);
        graphics.setFont(BOLD);
        // Each line is centred by subtracting its measured width from the canvas width.
        graphics.drawString(report.main, (width - boldMetrics.stringWidth(report.main)) / 2, vertical + 22);
        graphics.setFont(PLAIN);
        graphics.drawString(report.info, (width - plainMetrics.stringWidth(report.info)) / 2, vertical + 58);
    }

    private boolean isRunning() {
        boolean running;

        synchronized (lock) {
            running = this.running;
        }

        return running;
    }

    public void destroy() {
        synchronized (lock) {
            this.running = false;
        }
    }

}
