package net.obderia;

import app.ui.DataWriter;

/**
 * Http请求回调
 */
public interface ResponseListener {
    /**
     * 数据处理中
     *
     * @param task
     * @param size
     * @param result
     */
    public void onProgress(Object task, int size, DataWriter result);

    /**
     * 数据处理完毕
     *
     * @param task
     * @param result
     */
    public void onComplete(Object task, DataWriter result);
}
