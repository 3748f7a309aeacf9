/*
 * Sends every write first to the wrapped stream and then to a branch stream. flush reaches both
 * streams. close flushes both, closes the wrapped stream, and closes the branch only when the
 * constructor asked for it.
 */
package tellevia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 書き込まれたバイトを、出力先と分岐先の両方に書き出す出力ストリーム。
 */
public class TeeOutputStream extends FilterOutputStream {
    private OutputStream branch;
    private boolean closeBranch;

    /**
     * @param out 出力先
     * @param branch 書き込まれたバイトの写し先
     * @param closeBranch close() の際に分岐先も閉じるかどうか
     */
    public TeeOutputStream(OutputStream out, OutputStream branch, boolean closeBranch) {
        super(out);
        this.branch = branch;
        this.closeBranch = closeBranch;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        branch.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Overriding the array form passes each block to both streams in one call, instead of
        // FilterOutputStream's byte-by-byte default.
        out.write(buf, off, len);
        branch.write(buf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
        branch.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
        if (closeBranch) {
            branch.close();
        }
    }
}
