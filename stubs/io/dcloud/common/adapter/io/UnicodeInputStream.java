/*
 * Reads up to four bytes once, drops a UTF-8 or UTF-16 byte order mark and pushes the rest back.
 * The encoding it finds is kept, but nothing here returns it.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Stand-in for the host runtime's UnicodeInputStream: the stream with its byte order mark, if
 * any, skipped.
 */
public class UnicodeInputStream extends InputStream {
    private final PushbackInputStream in;
    private final String defaultEncoding;
    private String encoding;

    public UnicodeInputStream(InputStream in, String defaultEncoding) {
        this.in = new PushbackInputStream(in, 4);
        this.defaultEncoding = defaultEncoding;
    }

    private void skipBom() throws IOException {
        if (encoding != null) {
            return;
        }
        byte[] bom = new byte[4];
        int n = in.read(bom, 0, 4);
        int skip = 0;
        if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            encoding = "UTF-8";
            skip = 3;
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
            skip = 2;
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
            skip = 2;
        } else {
            encoding = defaultEncoding;
        }
        if (n > skip) {
            in.unread(bom, skip, n - skip);
        }
    }

    @Override
    public int read() throws IOException {
        skipBom();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipBom();
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
