/*
 * A Swing window that shows launcher progress. Callers publish a Report through report(progress,
 * main, info), and the canvas thread reads it through report(), both under one lock so each frame
 * sees a whole Report. The constructor shows the frame before starting that thread, and destroy
 * stops the thread and hides the window.
 */
package com.fenvitia.launcher;

import com.fenvitia.launcher.util.Loader;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UILauncher extends JFrame {

    private static final long serialVersionUID = 2390298251805792027L;

    private static final Logger log = LoggerFactory.getLogger(UILauncher.class);

    private final UIProgressCanvas canvas;
    /**
     * Guards report, which the main thread writes and the UI thread reads.
     */
    private final Object lock = new Object();

    private Thread thread;
    private Report report = Report.as(0, "Initializing launcher", "");

    public UILauncher() {
        super("SoulScape Launcher");

        canvas = new UIProgressCanvas(this);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        add(canvas);

        // pack makes the canvas displayable before its thread starts, and createBufferStrategy in
        // the canvas needs that.
        pack();

        setLocationRelativeTo(null);

        setVisible(true);
        setResizable(false);
        
        URL url = Loader.getResource("assets", "speced_icon.png");
        
        if (url != null) {
             try {
                  setIconImage(ImageIO.read(url));
             } catch (IOException ex) {
                  log.error("Failed to load resource: [{}].", url, ex);
             }
        } else {
             log.warn("Unable to find resource: [speced_icon.png]");
        }

        thread = new Thread(canvas, "UI-Thread");
        thread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, the render thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
    
    public void report(final int progress, final String main, final String info) {
        Report report = Report.as(progress, main, info);
        
        synchronized (lock) {
            this.report = report;
        }
    }
    
    public Report report() {
        Report report;
        
        synchronized (lock) {
            report = this.report;
        }
        
        return report;
    }

    public void destroy() {
        thread.interrupt();
        canvas.destroy();
        setVisible(false);
    }
    
}
