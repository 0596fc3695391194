/*
 * Holds one snapshot of launcher progress: a percentage plus headline and detail text, created
 * through as and read by the progress canvas.
 */
package com.fenvitia.launcher;

public class Report {
    
    public static Report as(final int progress, final String main, final String info) {
        return new Report(progress, main, info);
    }
    
    final int progress;
    
    final String main;
    final String info;
    
    private Report(final int progress, final String main, final String info) {
        this.progress = progress;
        this.main = main;
        this.info = info;
    }
   
}
