/*
 * Singleton that runs logcat capture and handles capture requests on background threads. In auto
 * mode, one thread repeatedly runs logcat -v time and feeds each line to LoggerWriter. A second
 * thread pops LoggerReader requests from readerList, waiting on that list when it is empty, and
 * passes LoggerWriter's current logs to readComplete. In pull mode there is no continuous capture;
 * each request first runs logcat -d to dump the existing buffer into LoggerWriter. Queued requests
 * are handled only after start, and end stops both threads and destroys the running logcat.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志服务
 */
public class LoggerService {

    private static final String THREAD_GROUP_NAME = "logger_service";
    /**
     * Without -d, logcat keeps streaming and does not exit on its own; the -d variant below dumps
     * the buffer and exits.
     */
    private static final String LOGCAT_CMD_AUTO = "logcat -v time";
    static final String LOGCAT_CMD_PULL = "logcat -d -v time";
    /**
     * Floor applied to maxLineNum in startGetSystemLogs.
     */
    private static final int DEFAULT_MIN_LOG_LINE_NUM = 1 * 1000;

    boolean isAuto() {
        return isAuto;
    }

    private boolean isAuto = false;

    /**
     * Guarded by its own monitor, which also serves as the wait/notify object between
     * addLoggerReader and the pull thread.
     */
    private final LinkedList<LoggerReader> readerList = new LinkedList<>();

    private Boolean isRunning = false;
    /**
     * Volatile because the auto thread writes it inside startGetSystemLogs while end reads it from
     * another thread.
     */
    private volatile Process autoLogProcess;
    private Thread autoLogThread;
    private Thread pullThread;

    private LoggerService() {
    }

    /**
     * 开启服务，开启logcat命令抓取日志,开启处理日志请求的线程.
     *
     * @param isAuto 启动方式,false手动启动，true自动启动
     */
    void start(final boolean isAuto) {
        // A second start while running does nothing, so isAuto stays as set by the first call.
        synchronized (isRunning) {
            if (!isRunning) {
                isRunning = true;
                this.isAuto = isAuto;
                Log.d(THREAD_GROUP_NAME, ">>>>>>>>>>>>>>>>>>>>start logger service");
                if (this.isAuto) {
                    autoLogThread = new Thread() {
                        @Override
                        public void run() {
                            // When logcat exits, for example because end destroyed it, the loop
                            // immediately starts a new one as long as isRunning is still true.
                            while (isRunning) {
                                startGetSystemLogs(LoggerService.LOGCAT_CMD_AUTO, Long.MAX_VALUE);
                            }
                        }
                    };
                    autoLogThread.start();
                }

                pullThread = new Thread() {
                    @Override
                    public void run() {
                        while (isRunning) {
                            LoggerReader reader = getLoggerReader();
                            if (reader == null) {
                                // Returns on notify or interrupt; the loop then rechecks isRunning
                                // and the queue.
                                waitThread();
                            } else {
                                doLog(reader);
                            }
                        }
                    }
                };
                pullThread.start();
            }
        }
    }

    /**
     * 结束服务
     * 1.停止抓取日志的线程，
     * 2.停止处理日志请求的线程
     */
    void end() {
        // The flag is cleared before interrupting and destroying, so each loop exits once its
        // blocking call returns.
        isRunning = false;
        if (autoLogThread != null) {
            autoLogThread.interrupt();
        }
        // A local copy keeps the null check and destroy on the same process even if the auto
        // thread replaces the field meanwhile.
        Process logProcess = autoLogProcess;
        if (logProcess != null) {
            // Destroying logcat ends readLine in the auto thread, which is what lets its loop
            // observe isRunning.
            logProcess.destroy();
        }
        if (pullThread != null) {
            pullThread.interrupt();
        }
    }

    private static LoggerService instance;

    private LoggerReader getLoggerReader() {
        synchronized (readerList) {
            // add appends to the tail and pop takes from the head, so requests are handled in
            // arrival order.
            return readerList.size() > 0 ? readerList.pop() : null;
        }
    }

    /**
     * 获取单例
     *
     * @return LoggerService对象
     */
    static synchronized LoggerService getInstance() {
        if (instance == null) {
            instance = new LoggerService();
        }
        return instance;
    }

    /**
     * 通过命令获取系统日志.
     *
     * @param cmd        获取日志的命令行
     * @param maxLineNum 读取行数,如：1000
     */
    void startGetSystemLogs(String cmd, long maxLineNum) {
        // An empty command or a limit of 0 does nothing. A negative limit is raised to the floor
        // below.
        if (TextUtils.isEmpty(cmd) || maxLineNum == 0) {
            return;
        }

        // Long.MAX_VALUE means unlimited: the line counter is never advanced and the limit check
        // always passes.
        boolean isMaxLineNumMax = maxLineNum == Long.MAX_VALUE;

        // For example, a request for 200 lines becomes 1000.
        if (maxLineNum < DEFAULT_MIN_LOG_LINE_NUM) {
            maxLineNum = DEFAULT_MIN_LOG_LINE_NUM;
        }

        Log.d(Logger.TAG, "cmd:" + cmd + ";maxLineNum:" + maxLineNum);
        try {
            //adb shell ps中进程名为 logcat 的列信息如下:
            //USER        PID     PPID    VSIZE    RSS    WCHAN              PC                   NAME
            //shell      53498  13246  15480   596     -                   00408fa8 b7ecd3cc S logcat
            //第二列代表PID,第三列代表PPID,
            //以下代码用于查找所有PPID为1的logcat进程并杀死
            Pattern pattern = Pattern.compile("^(.+?)\\s+(\\d+)\\s+1\\s+.+[A-Z]\\s+logcat$");
            // Matching lines have 1 in the third column and end in a state letter followed by
            // logcat; group 2 is the PID. Parse or kill failures are printed and the scan
            // continues.
            Process p = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                Matcher matcher = pattern.matcher(line);
                if (matcher != null && matcher.matches()) {
                    int pid = 0;
                    String spid = matcher.group(2);
                    try {
                        pid = Integer.valueOf(spid);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    try {
                        android.os.Process.killProcess(pid);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
            p.destroy();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // Only the streaming command is recorded so that end can destroy it; the dump command
            // exits by itself.
            if (LOGCAT_CMD_AUTO.equals(cmd)) {
                autoLogProcess = process;
            }
            Log.d(Logger.TAG, "exec cmd:" + cmd);
            if (process != null) {
                InputStream inputStream = process.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                long readerLineNum = 0;
                boolean isReader = false;
                while ((line = in.readLine()) != null) {
                    if (!isReader) {
                        Log.d(Logger.TAG, ">>>>>>start read log");
                        isReader = true;
                    }

                    // The check is <=, and failed writes are not counted. With a limit of 1000,
                    // the counter reaches 1001 after 1001 successful writes, and the next line
                    // breaks the loop.
                    if (readerLineNum <= maxLineNum || isMaxLineNumMax) {
                        boolean isSuc = LoggerWriter.getInstance().write(line);
                        if (isSuc && !isMaxLineNumMax) {
                            readerLineNum++;
                        }
                    } else {
                        Log.d(Logger.TAG, ">>>>>>stop read log");
                        break;
                    }
                }
                inputStream.close();
                Log.d(Logger.TAG, ">>>>>>log over 1");
            }
        } catch (Exception e) {
            Log.d(Logger.TAG, "cmd:" + cmd + " error--->" + e.getMessage());
            e.printStackTrace();
        } finally {
            // The logcat process is destroyed on every exit path, including the break above and
            // any exception.
            if (process != null) {
                process.destroy();
            }
        }
        Log.d(Logger.TAG, ">>>>>>log over 2");
    }

    private void waitThread() {
        synchronized (readerList) {
            try {
                // Emptiness is rechecked under the lock that addLoggerReader also holds, so a
                // request added just after getLoggerReader returned null is not slept through.
                if (readerList.isEmpty()) {
                    readerList.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyThread() {
        synchronized (readerList) {
            try {
                // Wakes the single pull thread if it is waiting; it must be called while holding
                // readerList.
                readerList.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 用于接收外部出发请求
     *
     * @param reader reader
     */
    void addLoggerReader(LoggerReader reader) {
        synchronized (readerList) {
            if (reader != null) {
                // A crash reader runs synchronously on the caller's thread while readerList is
                // locked, so the caller blocks through the logcat dump and zip creation.
                if (reader.isCrash()) {
                    doLog(reader);
                } else {
                    readerList.add(reader);
                    notifyThread();
                }
            }
        }
    }

    void doLog(LoggerReader reader) {
        if (reader != null) {
            // In auto mode LoggerWriter already holds the streamed lines; pull mode must dump the
            // logcat buffer first.
            if (!LoggerService.getInstance().isAuto()) {
                LoggerService.getInstance().startGetSystemLogs(LoggerService.LOGCAT_CMD_PULL, Long.MAX_VALUE);
            }
            // The first element is the collected log bytes, and the second is passed to
            // readComplete as needANR.
            Pair<ByteArrayOutputStream, Boolean> logPair = LoggerWriter.getInstance().getCurrentLogs();
            reader.readComplete(logPair.first, logPair.second, false);
        }
    }
}
