/*
 * Creates and starts a TcpServer when the service is created and shuts it down in onDestroy, so
 * the server lives exactly as long as the service. A screen binds, calls getService on the
 * returned LocalBinder and sets a TransferListener. The server is handed the service itself, from
 * which getTransferListener can be read.
 */
package com.galvador.syncdroid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import SyncDroid.SDProtocol.SDMHeader.MsgType;

/**
 * Runs the TcpServer that a PC or a sending phone talks to, and hands the server's progress to the
 * TransferListener that a bound screen sets.
 */
public class TransferService extends Service {

    public enum TransferError {
        ERROR_SOCKET_CLOSED, ERROR_READ_HEADER, ERROR_READ_DATA
    }

    /**
     * Called from the server's session threads.
     */
    public interface TransferListener {
        void onError(TransferError error);

        void onAddStart();

        void onAddEnd();

        void onAllSuccess(MsgType type, long count, long totalSize);

        void onItemStart(MsgType type, String name, String path, long size);

        void onItemProgress(MsgType type, long max, long value);

        void onItemEnd(MsgType type, String name, String path, long size);
    }

    /**
     * Clients in the same process get this from onBind and call getService to reach the instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private TcpServer tcpServer;
    /**
     * Null until setTransferListener is called, so readers of getTransferListener have to check
     * for null.
     */
    private TransferListener transferListener;

    @Override
    public void onCreate() {
        super.onCreate();
        tcpServer = new TcpServer(getContentResolver(), this);
        tcpServer.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        tcpServer.shutdown();
        super.onDestroy();
    }

    public TransferListener getTransferListener() {
        return transferListener;
    }

    public void setTransferListener(TransferListener listener) {
        transferListener = listener;
    }
}
