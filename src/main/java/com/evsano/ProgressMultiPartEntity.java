package com.evsano;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that tells its listener how many bytes have been written so far while it is
 * sent.
 */
public class ProgressMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener m_listener;

    public ProgressMultiPartEntity(ProgressListener listener) {
        super();
        m_listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, m_listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener m_listener;
        private long m_transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            m_listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            m_transferred += len;
            m_listener.transferred(m_transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            m_transferred++;
            m_listener.transferred(m_transferred);
        }
    }
}
