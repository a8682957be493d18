/*
 * Base for handlers that share one static ContentResolver across all instances and each hold their
 * own TcpSession, which resetSession can swap.
 */
package com.galvador.syncdroid.data;

import static com.galvador.syncdroid.AppGlobals.writeLog;

import android.content.ContentResolver;

import com.galvador.syncdroid.TcpServer.TcpSession;

public class ResolverSession {
	protected static ContentResolver resolver;
    protected TcpSession session = null;
    
    public ResolverSession(ContentResolver resolver, TcpSession sess) {
		// Handlers built without a resolver (FileTransferHandler.handleDelete) keep the shared one.
		if (resolver != null)
			ResolverSession.resolver = resolver;
		session = sess;
        writeLog(this.toString() + " init setTcpSessThread " + sess);
	}
	
	/**
	 * Keeps the current session only while its socket is connected and it is the same object;
	 * otherwise it is closed and replaced.
	 */
	public void resetSession(TcpSession tcpSession) {
		if (session != null) {
			if (!session.isSocketConnected() || session != tcpSession) {
				writeLog(this.toString() + " resetTcpSessThread " + session + " to " + tcpSession);
				session.close();
				session = tcpSession;
			}
		} else {
			session = tcpSession;
		}
	}
}
