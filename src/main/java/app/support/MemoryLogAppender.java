/*
 * Encodes log events into an in-memory byte stream whose text can be read back and cleared.
 */
package app.support;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoryLogAppender extends OutputStreamAppender {
    private ByteArrayOutputStream outputStream;

    public void clear() {
        // reset empties the buffer but keeps its allocated capacity.
        this.outputStream.reset();
    }

    public void append(Object o) {
        append((ILoggingEvent) o);
    }

    public String getContents() {
        // Decodes the bytes with the platform default charset.
        return this.outputStream.toString();
    }

    public void start() {
        // Without an encoder the appender reports an error to logback status and stays stopped.
        if (this.encoder == null) {
            addError("No encoder set for the appender named [" + this.name + "].");
            return;
        }

        try {
            // Starts with 1 MB of capacity; the stream grows beyond it as needed.
            this.outputStream = new ByteArrayOutputStream(1024 * 1024);
            this.encoder.init(this.outputStream);
            setOutputStream(this.outputStream);
        } catch (IOException ignored) {
        }

        super.start();
    }

    public void append(ILoggingEvent event) {
        try {
            // Encoding failures are dropped silently.
            this.encoder.doEncode(event);
        } catch (IOException ignored) {
        }
    }
}
