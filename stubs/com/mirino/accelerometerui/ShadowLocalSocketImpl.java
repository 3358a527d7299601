/*
 * Stand-in for the host's local socket: a Robolectric shadow of android.net.LocalSocketImpl, which
 * has no native socket under Robolectric. Android binds LocalServerSocket names in the abstract
 * namespace; here the name becomes a Unix-domain socket file of that name in java.io.tmpdir, so
 * another program (or a test) connects to that file. Only what LocalServerSocket(String), accept()
 * and the accepted socket's getInputStream() and close() reach is here.
 */
package com.mirino.accelerometerui;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel server;
    private SocketChannel channel;

    /**
     * Android's LocalSocketImpl opens a native socket here. This stub opens nothing until bind.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        Path path = Path.of(System.getProperty("java.io.tmpdir"), endpoint.getName());
        // The abstract namespace leaves no file behind; a file from an earlier run would block the bind.
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.channel = server.accept();
    }

    /**
     * Returns a descriptor tied to no socket.
     */
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
