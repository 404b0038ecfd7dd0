/*
 * Supplies the https sockets of the pooled client by two paths: createSocket plus connectSocket
 * opens a direct TLS connection and handshakes at once, while createLayeredSocket wraps TLS around
 * a socket that is already connected. Both turn on HTTPS endpoint identification, so the handshake
 * fails when the certificate does not match the host.
 */
package com.drarivio.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https sockets of the shared client: TLS from the platform's default SSLSocketFactory, the
 * server's certificate checked against the host name. httpclient's own
 * org.apache.http.conn.ssl.SSLSocketFactory can't serve: at run time the platform's older class of
 * that name (android.jar) takes its place, and it lacks the interface the connection manager calls.
 */
@SuppressWarnings("deprecation")
final class TlsSocketFactory implements SchemeLayeredSocketFactory {

	@Override
	public Socket createSocket(HttpParams params) throws IOException {
		// An unconnected socket; connectSocket connects it and then starts the handshake.
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
		SSLParameters p = socket.getSSLParameters();
		p.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(p);
		return socket;
	}

	@Override
	public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
		// A null socket gets a fresh one from createSocket.
		Socket s = socket != null ? socket : createSocket(params);
		if (local != null) {
			s.bind(local);
		}
		// A connect timeout of 0 in the params means no limit. The read timeout is set before the
		// handshake, so it bounds the handshake as well.
		s.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
		s.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		((SSLSocket) s).startHandshake();
		return s;
	}

	@Override
	public boolean isSecure(Socket socket) {
		// Every socket from this factory is TLS, so it reports secure unconditionally.
		return true;
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
		// The existing socket may already carry the route, for example a tunnel through a proxy;
		// autoClose true makes closing the TLS socket close it as well.
		SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
		SSLParameters p = s.getSSLParameters();
		p.setEndpointIdentificationAlgorithm("HTTPS");
		s.setSSLParameters(p);
		return s;
	}
}
