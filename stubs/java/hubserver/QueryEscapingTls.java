/*
 * Wraps an initialised SSLContext so that every engine it creates passes all work to the real
 * engine, except that after each unwrap the decrypted bytes are checked for a request line and the
 * characters in UNSAFE are percent-encoded in place. The socket factories come straight from the
 * real context, so only engine-based servers see the rewrite.
 */
package hubserver;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Part of the hub server replacement (not part of the app): the TLS context of {@link HubServer}
 * with one change on the way in. The JDK's HTTP server parses the request line with
 * {@code java.net.URI}, which refuses characters OkHttp sends unescaped in a query (BRouter's
 * {@code lonlats=a|b}), and answers 400 before any handler runs. The engines of this context
 * percent-encode those characters in the request line of each decrypted request, so the handlers
 * see the query as the client meant it.
 */
final class QueryEscapingTls {

    /** Query characters OkHttp leaves as they are and java.net.URI refuses. */
    private static final String UNSAFE = "|{}^`\\";

    private QueryEscapingTls() {
    }

    /** The given (initialised) context, with engines that escape the request line. */
    static SSLContext wrap(SSLContext ctx) {
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
                ctx.init(km, tm, sr);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return ctx.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return ctx.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return new Engine(ctx.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return new Engine(ctx.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return ctx.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return ctx.getClientSessionContext();
            }
        }, ctx.getProvider(), ctx.getProtocol()) {
        };
    }

    /**
     * Escapes the request line at the start of the bytes one unwrap produced (the start of a
     * request: an upper-case method, a space and a path), in place in dst when it has room.
     */
    static int escapeRequestLine(ByteBuffer dst, int from) {
        int end = dst.position();
        int i = from;
        while (i < end && dst.get(i) >= 'A' && dst.get(i) <= 'Z') i++;
        if (i == from || i + 1 >= end || dst.get(i) != ' ' || dst.get(i + 1) != '/') return 0;
        int lineEnd = i;
        int unsafe = 0;
        while (lineEnd < end && dst.get(lineEnd) != '\r' && dst.get(lineEnd) != '\n') {
            if (UNSAFE.indexOf(dst.get(lineEnd)) >= 0) unsafe++;
            lineEnd++;
        }
        // Each escape turns one byte into three, so dst needs two spare bytes per escaped
        // character past its position, and without them the line is passed on unchanged; for
        // example, 'GET /r?lonlats=1|2' gains 2 bytes and becomes 'GET /r?lonlats=1%7C2'.
        if (unsafe == 0 || dst.limit() - end < 2 * unsafe) return 0;
        byte[] rest = new byte[end - lineEnd];
        for (int k = 0; k < rest.length; k++) rest[k] = dst.get(lineEnd + k);
        byte[] line = new byte[lineEnd - i];
        for (int k = 0; k < line.length; k++) line[k] = dst.get(i + k);
        dst.position(i);
        for (byte b : line) {
            if (UNSAFE.indexOf(b) >= 0) {
                dst.put(String.format("%%%02X", b).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            } else {
                dst.put(b);
            }
        }
        dst.put(rest);
        return 2 * unsafe;
    }

    /** Hands every call to the real engine; unwrap escapes the request line it produced. */
    private static final class Engine extends SSLEngine {
        private final SSLEngine e;

        Engine(SSLEngine e) {
            super(e.getPeerHost(), e.getPeerPort());
            this.e = e;
        }

        @Override
        public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
            int[] before = new int[length];
            for (int k = 0; k < length; k++) before[k] = dsts[offset + k].position();
            SSLEngineResult r = e.unwrap(src, dsts, offset, length);
            int added = 0;
            for (int k = 0; k < length; k++) added += escapeRequestLine(dsts[offset + k], before[k]);
            if (added == 0) return r;
            // Unlike a plain engine, the result counts the added escape bytes as produced, so
            // bytesProduced matches what the buffers gained.
            return new SSLEngineResult(r.getStatus(), r.getHandshakeStatus(), r.bytesConsumed(), r.bytesProduced() + added);
        }

        @Override
        public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
            return unwrap(src, new ByteBuffer[]{dst}, 0, 1);
        }

        @Override
        public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
            return e.wrap(srcs, offset, length, dst);
        }

        @Override public Runnable getDelegatedTask() { return e.getDelegatedTask(); }
        @Override public void closeInbound() throws SSLException { e.closeInbound(); }
        @Override public boolean isInboundDone() { return e.isInboundDone(); }
        @Override public void closeOutbound() { e.closeOutbound(); }
        @Override public boolean isOutboundDone() { return e.isOutboundDone(); }
        @Override public String[] getSupportedCipherSuites() { return e.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return e.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] s) { e.setEnabledCipherSuites(s); }
        @Override public String[] getSupportedProtocols() { return e.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return e.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] p) { e.setEnabledProtocols(p); }
        @Override public SSLSession getSession() { return e.getSession(); }
        @Override public SSLSession getHandshakeSession() { return e.getHandshakeSession(); }
        @Override public void beginHandshake() throws SSLException { e.beginHandshake(); }
        @Override public SSLEngineResult.HandshakeStatus getHandshakeStatus() { return e.getHandshakeStatus(); }
        @Override public void setUseClientMode(boolean mode) { e.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return e.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { e.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return e.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { e.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return e.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { e.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return e.getEnableSessionCreation(); }
        @Override public SSLParameters getSSLParameters() { return e.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters p) { e.setSSLParameters(p); }
        @Override public String getApplicationProtocol() { return e.getApplicationProtocol(); }
        @Override public String getHandshakeApplicationProtocol() { return e.getHandshakeApplicationProtocol(); }
    }
}
