/*
 * Host stand-in (Robolectric shadow) for android.net.LocalSocketImpl's native part, which the host
 * lacks (its Os.socket creates no socket). The client side that the app uses — create, connect to
 * a filesystem socket, write with the queued file descriptors passed by SCM_RIGHTS, close — is done
 * with real libc calls through JNA. Linux, 64-bit.
 */
package com.obdevan.host;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final int AF_UNIX = 1, SOL_SOCKET = 1, SCM_RIGHTS = 1;

    private static final Field FD;

    static {
        try {
            FD = FileDescriptor.class.getDeclaredField("fd"); // needs --add-opens java.base/java.io
            FD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int socket(int domain, int type, int protocol) throws LastErrorException;

        int connect(int fd, byte[] address, int length) throws LastErrorException;

        long sendmsg(int fd, Memory message, int flags) throws LastErrorException;

        int close(int fd) throws LastErrorException;
    }

    @RealObject private Object real;

    @Implementation
    protected void create(int sockType) throws IOException {
        // LocalSocket's DGRAM (1), STREAM (2), SEQPACKET (3) as Linux socket types.
        int type = sockType == 1 ? 2 : sockType == 3 ? 5 : 1;
        try {
            ReflectionHelpers.setField(real, "fd", descriptor(LibC.C.socket(AF_UNIX, type, 0)));
        } catch (LastErrorException e) {
            throw new IOException(e.getMessage(), e);
        }
        ReflectionHelpers.setField(real, "mFdCreatedInternally", true);
    }

    @Implementation
    protected void connectLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        // namespace is ignored and name is always used as a filesystem path. Android's
        // LocalSocketImpl also handles the abstract namespace (leading NUL byte) and the reserved
        // namespace (under /dev/socket).
        byte[] path = name.getBytes(StandardCharsets.UTF_8);
        if (path.length > 107) throw new IOException("socket path too long: " + name);
        byte[] address = new byte[2 + path.length + 1];
        address[0] = AF_UNIX; // sa_family_t, little-endian
        System.arraycopy(path, 0, address, 2, path.length);
        try {
            LibC.C.connect(number(fd), address, address.length);
        } catch (LastErrorException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Implementation
    protected void write_native(int b, FileDescriptor fd) throws IOException {
        writeba_native(new byte[]{(byte) b}, 0, 1, fd);
    }

    /** Writes all bytes; the queued descriptors go with the first sendmsg and are then cleared. */
    @Implementation
    protected void writeba_native(byte[] b, int off, int len, FileDescriptor fd) throws IOException {
        FileDescriptor[] fds = ReflectionHelpers.getField(real, "outboundFileDescriptors");
        ReflectionHelpers.setField(real, "outboundFileDescriptors", null);
        while (len > 0) {
            Memory data = new Memory(len);
            data.write(0, b, off, len);
            Memory iov = new Memory(16);
            iov.setPointer(0, data);
            iov.setLong(8, len);
            Memory msg = new Memory(56); // struct msghdr
            msg.clear();
            msg.setPointer(16, iov);
            msg.setLong(24, 1);
            if (fds != null && fds.length > 0) {
                Memory control = new Memory((16 + 4L * fds.length + 7) / 8 * 8); // CMSG_SPACE
                control.clear();
                control.setLong(0, 16 + 4L * fds.length); // CMSG_LEN
                control.setInt(8, SOL_SOCKET);
                control.setInt(12, SCM_RIGHTS);
                for (int i = 0; i < fds.length; i++) control.setInt(16 + 4L * i, number(fds[i]));
                msg.setPointer(32, control);
                msg.setLong(40, control.size());
            }
            try {
                int sent = (int) LibC.C.sendmsg(number(fd), msg, 0);
                off += sent;
                len -= sent;
            } catch (LastErrorException e) {
                throw new IOException(e.getMessage(), e);
            }
            fds = null;
        }
    }

    @Implementation
    protected void close() {
        synchronized (real) {
            FileDescriptor fd = ReflectionHelpers.getField(real, "fd");
            ReflectionHelpers.setField(real, "fd", null);
            if (fd != null) LibC.C.close(number(fd));
        }
    }

    private static int number(FileDescriptor fd) {
        try {
            return FD.getInt(fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FileDescriptor descriptor(int number) {
        FileDescriptor fd = new FileDescriptor();
        try {
            FD.setInt(fd, number);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return fd;
    }
}
