/*
 * Single-method callback through which implementers signal update progress.
 */
package com.xm.backcarmonitor.util;

public interface UpdateEvent {
    void sendUpdateProgress();
}
