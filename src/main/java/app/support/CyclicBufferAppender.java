/*
 * Keeps the most recent logging events in a ring of 1000 and forwards them to its attached
 * appenders only when asked. Logging calls reach append, which stores an immutable snapshot or the
 * event itself in the buffer; nothing is forwarded at that point. replayBuffer later walks the
 * buffer and passes each held event to every attached appender. The buffer is left untouched, so
 * the same events can be replayed again.
 */
package app.support;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.helpers.CyclicBuffer;
import ch.qos.logback.core.spi.AppenderAttachable;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

import java.util.Iterator;

@SuppressWarnings("rawtypes")
public class CyclicBufferAppender extends AppenderBase implements AppenderAttachable {
    private final CyclicBuffer<ILoggingEvent> buffer;
    private final transient AppenderAttachableImpl<ILoggingEvent> appenderAttachable;

    public CyclicBufferAppender() {
        // Once 1000 events are held, each new add drops the oldest one.
        this.buffer = new CyclicBuffer<ILoggingEvent>(1000);
        this.appenderAttachable = new AppenderAttachableImpl<ILoggingEvent>();
    }

    /**
     * Sends one event to every appender attached through addAppender, in the order the iterator
     * yields them.
     */
    private void appendToAppenders(ILoggingEvent event) {
        Iterator i = iteratorForAppenders();
        while (i.hasNext()) {
            Appender appender = (Appender) i.next();
            appender.doAppend(event);
        }
    }

    public void addAppender(Appender newAppender) {
        appenderAttachable.addAppender(newAppender);
    }

    /**
     * Entry point used by AppenderBase; the cast throws ClassCastException for anything that is
     * not an ILoggingEvent.
     */
    protected void append(Object e) {
        append((ILoggingEvent) e);
    }

    public void replayBuffer() {
        // Index 0 is the oldest held event, so events are replayed oldest first.
        for (int i = 0; i < buffer.length(); i++) {
            appendToAppenders(buffer.get(i));
        }
    }

    public void detachAndStopAllAppenders() {
        appenderAttachable.detachAndStopAllAppenders();
    }

    public boolean detachAppender(Appender appender) {
        return appenderAttachable.detachAppender(appender);
    }

    public Appender getAppender(String name) {
        return appenderAttachable.getAppender(name);
    }

    public boolean isAttached(Appender appender) {
        return appenderAttachable.isAttached(appender);
    }

    public Iterator iteratorForAppenders() {
        return appenderAttachable.iteratorForAppenders();
    }

    protected void append(ILoggingEvent eventObject) {
        // events with a throwable keep their caller data; all others are stored as an immutable copy
        if(eventObject.getThrowableProxy() != null) {
            // Calling getCallerData here makes the event work out its caller data now, during the
            // logging call, so it is still available when the event is replayed later.
            eventObject.getCallerData();
        } else {
            eventObject = LoggingEventVO.build(eventObject);
        }
        buffer.add(eventObject);
    }

    public boolean detachAppender(String name) {
        return appenderAttachable.detachAppender(name);
    }
}
