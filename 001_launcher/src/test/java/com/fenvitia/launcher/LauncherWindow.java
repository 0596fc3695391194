package com.fenvitia.launcher;

import java.awt.Frame;

/**
 * Test entry: runs the launcher's main, then prints what the launcher's window
 * shows once main has stopped with it open.
 */
final class LauncherWindow {

    public static void main(final String[] args) {
        Launcher.main(args);
        // Main returns with the window still open; nothing is printed when no UILauncher frame
        // exists.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof UILauncher) {
                Report report = ((UILauncher) frame).report();
                System.out.println("Window shows: " + report.main + " / " + report.info);
            }
        }
    }

}
