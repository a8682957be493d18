/*
 * Callback that receives download progress as an amount done and a total.
 */
package com.galvador.syncdroid;

public interface DownloadProgressListener {
    public boolean onDownloadProgress(long m_progress, long m_total);
}
