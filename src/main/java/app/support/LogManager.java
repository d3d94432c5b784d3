/*
 * Configures logback for the app and exposes the recent log and the log files to the rest of the
 * package. init resets the logger context and builds four appenders. A memory appender is fed only
 * by replay, and a cyclic buffer sits on the root logger. A daily rolling file appender is added
 * too, along with a logcat appender attached in debug builds or when enabled for release. The
 * rolling file appender is started but reaches the root logger only through
 * setRollingDebugLogEnabledUntil. init must run before the other methods, since they use the
 * static appenders it creates.
 */
package app.support;

import android.text.format.DateUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.garvivan.android.PtApplication;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogManager {
    private static final Logger log = LoggerFactory.getLogger("PtLog");

    /**
     * These appender fields stay null until init has run.
     */
    private static RollingFileAppender rollingFileAppender;
    private static LogcatAppender logcatAppender;

    private static MemoryLogAppender memoryAppender;
    private static CyclicBufferAppender cyclicBufferAppender;


    /**
     * Read by init and setUseLogcatInReleaseBuild; assigning it directly does not attach or detach
     * the logcat appender.
     */
    public static Boolean useLogcatInRelease = false;
    /**
     * Epoch milliseconds within the last day that rolling file logging stays on; 0 leaves it off
     * for any current date.
     */
    public static long rollingDebugUntil = 0;

    /**
     * Synchronized because the memory appender is shared: concurrent calls would interleave their
     * replays in one buffer. Clearing after reading leaves the memory appender empty between
     * calls.
     */
    public synchronized static String getLogContents() {
        // clear the memory log, then replay only the recent messages held in the cyclic buffer
        memoryAppender.clear();
        cyclicBufferAppender.replayBuffer();
        String contents = memoryAppender.getContents();
        memoryAppender.clear();
        return contents;
    }

    public static void clearLogs() {
        // The appender is stopped so its open file is closed before deleting, then started again
        // so file logging can resume.
        rollingFileAppender.stop();

        for (File f : listLogFiles()) {
            // A file that cannot be deleted now is only marked for deletion when the VM exits.
            if (!f.delete()) {
                log.error("could not delete file: " + f.getAbsolutePath() + ". Scheduled delete on exit. This could fail on Android.");
                f.deleteOnExit();
            }
        }

        rollingFileAppender.start();
    }

    @SuppressWarnings("unchecked")
    public static void init() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // reset removes any earlier appenders and settings, so each init call rebuilds the
        // configuration from scratch.
        lc.reset();

        PatternLayoutEncoder memoryEncoder = new PatternLayoutEncoder();
        memoryEncoder.setContext(lc);
        memoryEncoder.setPattern("%d{yyyyMMdd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        memoryEncoder.start();

        memoryAppender = new MemoryLogAppender();
        memoryAppender.setContext(lc);
        memoryAppender.setEncoder(memoryEncoder);
        memoryAppender.setName("PtMemoryLogger");
        memoryAppender.start();

        cyclicBufferAppender = new CyclicBufferAppender();
        cyclicBufferAppender.setContext(lc);
        // The memory appender is attached only to the buffer, not to the root logger, so it
        // receives events solely when the buffer is replayed.
        cyclicBufferAppender.addAppender(memoryAppender);
        cyclicBufferAppender.setName("PtCyclicBuffer");
        cyclicBufferAppender.start();

        PatternLayoutEncoder rollingEncoder = new PatternLayoutEncoder();
        rollingEncoder.setContext(lc);
        rollingEncoder.setPattern("%d{yyyyMMdd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"); //logback file
        rollingEncoder.start();

        rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);

        File logFolder = new File(logsDirectory);
        // The rolling policy writes into this folder, so it is created up front if absent.
        if (!logFolder.exists())
            logFolder.mkdirs();

        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // One file per day, named Log. plus the eight-digit date and .txt; listLogFiles matches
        // this prefix and suffix.
        rollingPolicy.setFileNamePattern(logFolder.getAbsolutePath() + File.separator + "Log.%d{yyyyMMdd}.txt");
        // Keeps seven days of files and removes older ones, including at start because
        // cleanHistoryOnStart is set.
        rollingPolicy.setMaxHistory(7);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setCleanHistoryOnStart(true);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setEncoder(rollingEncoder);
        rollingFileAppender.setName("PtRollingFile");
        // Started but not attached to the root logger here; file logging begins only when
        // setRollingDebugLogEnabledUntil attaches it.
        rollingFileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern("[%thread] %msg%n"); //logcat
        logcatEncoder.start();

        logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.setName("logcat");
        logcatAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The cyclic buffer is attached in every build, so the recent log is always available to
        // getLogContents.
        rootLogger.addAppender(cyclicBufferAppender);

        if (PtApplication.isDebugBuild() || useLogcatInRelease)
            rootLogger.addAppender(logcatAppender);

        // ALL passes every level to the appenders; only the logger exposed as LastUrl.logger is
        // narrowed to INFO and above.
        rootLogger.setLevel(Level.ALL);

        ch.qos.logback.classic.Logger lastUrlLogger = (ch.qos.logback.classic.Logger) com.garvivan.android.LastUrl.logger;
        lastUrlLogger.setLevel(Level.INFO);

        // Prints logback's internal status messages, such as configuration errors, in debug
        // builds.
        if (PtApplication.isDebugBuild())
            StatusPrinter.print(lc);
    }


    /**
     * Computed when the class is first loaded, so PtApplication.instance must already be set by
     * then.
     */
    public static final String logsDirectory =
            PtApplication.instance.getFilesDir().getAbsolutePath() + File.separator + "logs";

    public static File[] listLogFiles() {
        File dir = new File(logsDirectory);
        // Ensures the folder exists before listing; listFiles can still return null if the folder
        // cannot be read.
        dir.mkdirs();
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Keeps only non-empty files named Log.*.txt, matching the rolling file name
                // pattern.
                return pathname.isFile()
                        && pathname.exists()
                        && pathname.length() > 0
                        && pathname.getName().startsWith("Log.")
                        && pathname.getName().endsWith(".txt");
            }
        });
    }

    public static boolean isRollingDebugEnabled() {
        // Compares UTC day numbers, so logging stays on through the whole day that contains
        // rollingDebugUntil and is off from the next day.
        return rollingDebugUntil / DateUtils.DAY_IN_MILLIS >= (new Date()).getTime() / DateUtils.DAY_IN_MILLIS;
    }

    @SuppressWarnings("unchecked")
    public static void setRollingDebugLogEnabledUntil(long enableUntilDate) {
        log.debug("setRollingDebugLogEnabledUntilDate: " + enableUntilDate);
        rollingDebugUntil = enableUntilDate;

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        // Checking by name makes repeated calls harmless: the appender is never added twice or
        // detached when absent.
        boolean attached = rootLogger.getAppender("PtRollingFile") != null;
        boolean shouldAttach = isRollingDebugEnabled();

        if (shouldAttach) {
            if (!attached) {
                log.debug("attaching sRollingFileAppender");
                rootLogger.addAppender(rollingFileAppender);
                log.debug("sRollingFileAppender attached");
            }
        } else { //detach
            if (attached) {
                log.debug("detaching sRollingFileAppender");
                if (!rootLogger.detachAppender(rollingFileAppender))
                    log.error("could not detach rolling file appender");
            }
        }
    }

    public static void setUseLogcatInReleaseBuild(Boolean enable) {
        log.debug("setUseLogcatInReleaseBuild: " + enable);

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        useLogcatInRelease = enable;
        boolean attached = rootLogger.getAppender("logcat") != null;
        // In debug builds logcat stays attached whatever the flag says.
        boolean shouldAttach = PtApplication.isDebugBuild() || useLogcatInRelease;

        if (shouldAttach) {
            if (!attached) {
                log.debug("attaching sLogcatAppender");
                rootLogger.addAppender(logcatAppender);
            }
        } else { //detach
            if (attached) {
                log.debug("detaching sLogcatAppender");
                if (!rootLogger.detachAppender(logcatAppender))
                    log.error("could not detach logcat appender");
            }
        }
    }
}
