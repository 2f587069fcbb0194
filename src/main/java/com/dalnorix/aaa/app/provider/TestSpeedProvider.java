/*
 * Runs a network speed diagnosis as a registered data provider. A query fetches a task list over
 * XulHttpStack, flattens it into items and delivers that list, then runs the tests synchronously
 * inside the same callback. An HTTP probe of the N1A URL decides the path: if it answers 200, each
 * item's URL is downloaded for its max_time seconds and a kbps figure is appended to a shared
 * speed list, which is posted as EVENT_TEST_SPEED_SERVER_FINISH; otherwise the gateway is pinged.
 * The analyzeControl field is the shared run/stop gate: a query starts a run only when it is STOP,
 * every test loop polls it, and either the stop event or the end of a run sets it back to STOP.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TestSpeedProvider extends TestProvider {
    public static final String TARGET_NAME = DP_TEST_SPEED;
    private static final int NETWORK_PATH_APP_TO_GATEWAY = 1;//App到局域网为1
    private static final int NETWORK_PATH_APP_TO_SERVER = 2;//App到服务器为2
    /**
     * Result codes of testN1A1, testGateway, testMediaServer and calculateSpeedByDownloadingFile,
     * stored in currentAnalyzeState and passed to notifyAnalyzeState together with the current
     * path.
     */
    private static final int ANALYZE_STATE_ONGING = 1;
    private static final int ANALYZE_STATE_ABORTED = 2;
    private static final int ANALYZE_STATE_OK = 3;
    private static final int ANALYZE_STATE_ABNORMAL = 4;
    private static final int ANALYZE_STATE_STOPPED = 5;
    /**
     * Values of analyzeControl; START means a run is in progress, and each test loop stops at its
     * next check once it reads STOP.
     */
    private static final int ANALYZE_CONTROL_START = 1;
    private static final int ANALYZE_CONTROL_STOP = 2;
    /**
     * Return codes of pingHost; testGateway treats only PING_STATE_OK as reachable.
     */
    private static final int PING_STATE_OK = 0;
    private static final int PING_STATE_ABNORMAL = 1;
    private static final int PING_STATE_FAILED = 2;
    // HTTP请求连接超时
    private static final int HTTP_TIMEOUT_LENGTH = 10000;
    // ping间隔时间
    private static final int PING_INTERVAL_TIME = 500;
    //默认网速
    private static final int DEFAULT_NET_SPEED = 800;

    /***********************Data****************************/
    private int ID = 0;

    /**
     * Which leg the reported state refers to; startTestSpeed begins on the gateway path and moves
     * to the server path only after the N1A probe or the gateway ping succeeds.
     */
    private int currentAnalyzePath = NETWORK_PATH_APP_TO_GATEWAY;

    private int currentAnalyzeState = ANALYZE_STATE_STOPPED;

    /**
     * Written by the query thread, the stop subscriber and the thread running the tests; while it
     * is START, a second query cannot launch a concurrent run.
     */
    private int analyzeControl = ANALYZE_CONTROL_STOP;

    /**
     * Set to true on the Timer thread when a download's time budget elapses and read by the read
     * loop in calculateSpeedByDownloadingFile; reset to false before each download.
     */
    private boolean isTimeOut = false;

    /**
     * Sum of every item's max_time in seconds, published as time_length; it is reset before each
     * fetch so totals from earlier runs are not added in.
     */
    private int optimizeTimeLength = 0;

    /**
     * Flattened item list built from the fetched task list; testMediaServer walks its children to
     * pick the URLs to download.
     */
    private XulDataNode missionInfo = null;

    /**
     * A "speed_list" node that gets one "speed" child per recorded download plus a max_speed
     * attribute; it is the payload of every EVENT_TEST_SPEED_SERVER_FINISH message.
     */
    private XulDataNode downloadSpeed = null;
    /**
     * Highest kbps seen in the current run, copied into downloadSpeed's max_speed after each
     * download.
     */
    private int maxSpeed = 0;
    /***********************Data****************************/

    public static void register() {
        // Registers one shared instance under TARGET_NAME, so all queries and the stop event act
        // on the same fields.
        XulDataService.registerDataProvider(TARGET_NAME, 1, new TestSpeedProvider());
    }

    public TestSpeedProvider() {
        // Subscribes this instance to the message center so that the @XulSubscriber method
        // handleStopTestSpeed receives stop events.
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * Starts a run only if none is active: it flips analyzeControl to START before the
     * asynchronous fetch, resets the accumulators and returns the operation. While a run is active
     * it returns null, so an overlapping query gets no operation.
     */
    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulLog.d(TAG, "analyzeControl:" + analyzeControl);
        XulDataOperation xulDataOperation = null;
        if (analyzeControl == ANALYZE_CONTROL_STOP) {
            analyzeControl = ANALYZE_CONTROL_START;
            optimizeTimeLength = 0;
            downloadSpeed = XulDataNode.obtainDataNode("speed_list");
            maxSpeed = 0;
            xulDataOperation = getTestSpeedList(ctx, clauseInfo);
        }
        return xulDataOperation;
    }

    /**
     * Sets analyzeControl to STOP, which the N1A retry loop, the ping loop, the server loop and
     * the download read loop each check; a request, ping or read already in progress is not
     * interrupted and finishes first. It also resets the speed list and reports the current path
     * as stopped, and does nothing if no run is active.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_STOP_TEST_SPEED)
    private void handleStopTestSpeed(XulDataNode data) {
        XulLog.d(TAG, "stop test speed");
        if (ANALYZE_CONTROL_STOP != analyzeControl) {
            analyzeControl = ANALYZE_CONTROL_STOP;
            optimizeTimeLength = 0;
            downloadSpeed = XulDataNode.obtainDataNode("speed_list");
            maxSpeed = 0;
            notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_STOPPED);
            ID = 0;
        }
    }

    /**
     * Wraps the task-list fetch in a XulDataOperation; exec only queues the request and returns
     * true, and the result or error is delivered later from the response handler.
     */
    private XulDataOperation getTestSpeedList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n26_a_1").get(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Only a 200 response with a body is parsed; any other code, a null body
                        // or a parse exception falls through to the error path below.
                        if (response.code == 200 && response.data != null) {
                            try {
                                XulDataNode result = XulDataNode.build(response.data);
                                missionInfo = buildTestSpeedData(result);
                                ctx.deliverResult(callback, clause, missionInfo);
                                // Runs the whole diagnosis synchronously on the handler's thread
                                // after the item list has been delivered, so this onResult returns
                                // only when testing ends.
                                startTestSpeed();
                                return 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Resetting analyzeControl here lets a later query start a new run after a
                        // failed fetch; without it, every later execQueryClause would return null.
                        analyzeControl = ANALYZE_CONTROL_STOP;
                        clause.setError(-1, "");
                        ctx.deliverError(callback, clause);
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * Flattens a two-level tree (group nodes, each holding URL nodes) into one list of "item"
     * nodes that copy id, name, url and max_time. For example, one group holding URL nodes with
     * max_time 5 and 10, plus another holding one with 8, gives count 3 and adds 23 to
     * optimizeTimeLength. Returns null for a null tree.
     */
    private XulDataNode buildTestSpeedData(XulDataNode n26InfoNode) {
        if (n26InfoNode == null) {
            return null;
        }
        XulDataNode result = XulDataNode.obtainDataNode("test_speed_items");
        XulDataNode item_node = n26InfoNode.getFirstChild();
        int i = 0;
        while (item_node != null) {
            XulDataNode url_node = item_node.getFirstChild();
            while (url_node != null) {
                XulDataNode itemNode = XulDataNode.obtainDataNode("item");
                itemNode.setAttribute("id", url_node.getAttributeValue("id"));
                itemNode.setAttribute("name", url_node.getAttributeValue("name"));
                itemNode.setAttribute("url", url_node.getAttributeValue("url"));
                itemNode.setAttribute("max_time", url_node.getAttributeValue("max_time"));
                result.appendChild(itemNode);
                i++;
                // A missing or non-numeric max_time makes Integer.valueOf throw
                // NumberFormatException, so that item adds 0 to the total but is still listed.
                String max_time = url_node.getAttributeValue("max_time");
                int max_timeInt = 0;
                try {
                    max_timeInt = Integer.valueOf(max_time);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                optimizeTimeLength += max_timeInt;
                url_node = url_node.getNext();
            }
            item_node = item_node.getNext();
        }
        result.setAttribute("count", i);
        result.setAttribute("time_length", optimizeTimeLength);
        return result;
    }

    /**
     * Reports states per path in order: the gateway path as ongoing, then the N1A result, and a
     * stop ends the run at once. Each branch that finishes sets analyzeControl back to STOP so
     * that a new query can start.
     */
    private void startTestSpeed() {
        currentAnalyzePath = NETWORK_PATH_APP_TO_GATEWAY;
        notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ONGING);
        //先测试到N1A的通道
        currentAnalyzeState = testN1A1();
        if (ANALYZE_STATE_STOPPED == currentAnalyzeState) {
            //若测试过程中被强制停止或出现异常则上报结果
            notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
            analyzeControl = ANALYZE_CONTROL_STOP;
            XulLog.i(TAG, "startNetworkSpeedTest() testN1A1 stopped");
            return;
        }
        // The N1A probe answered 200, so the gateway leg counts as good and the server leg is
        // measured by downloading every item.
        if (ANALYZE_STATE_OK == currentAnalyzeState) {
            notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_OK);
            //基础配置下载成功，开始测试下载速度
            currentAnalyzePath = NETWORK_PATH_APP_TO_SERVER;
            notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ONGING);
            currentAnalyzeState = testMediaServer();
            // Per-URL results reach listeners through the EVENT_TEST_SPEED_SERVER_FINISH messages
            // posted by each download, not through notifyAnalyzeState.
            if (ANALYZE_STATE_OK != currentAnalyzeState){
                XulLog.i(TAG, "startNetworkSpeedTest() testMediaServer failed");
            }
            XulLog.i(TAG, "startNetworkSpeedTest() testMediaServer downloadSpeed:" + downloadSpeed);
            analyzeControl = ANALYZE_CONTROL_STOP;
        }else{
            //测试到网关的连通性
            currentAnalyzeState = testGateway();
            if (ANALYZE_STATE_STOPPED == currentAnalyzeState) {
                //若测试过程中被强制停止或出现异常则上报结果
                notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
                analyzeControl = ANALYZE_CONTROL_STOP;
                XulLog.i(TAG, "startNetworkSpeedTest() testGateway stopped");
                return;
            }
            // The gateway is reachable but N1A is not, so the gateway leg is reported OK and the
            // server leg ABNORMAL.
            if (ANALYZE_STATE_OK == currentAnalyzeState) {
                notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_OK);
                currentAnalyzePath = NETWORK_PATH_APP_TO_SERVER;
                notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ABNORMAL);
                analyzeControl = ANALYZE_CONTROL_STOP;
                XulLog.i(TAG, "startNetworkSpeedTest() testGateway success but testN1A1 failed");
                return;
            }
            // The gateway ping gave ABNORMAL (no gateway IP, or all pings failed) or ABORTED
            // (sleep interrupted); that state is reported on the gateway path.
            notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
            analyzeControl = ANALYZE_CONTROL_STOP;
            XulLog.i(TAG, "startNetworkSpeedTest() testGateway failed");
        }
    }

    /**
     * Downloads each item in missionInfo in order and returns OK once the list is done, even if
     * single downloads were aborted or measured zero. Only a stop, seen before an item or inside a
     * download, returns STOPPED early.
     */
    private int testMediaServer() {
        int state = ANALYZE_STATE_STOPPED;
        XulDataNode servers = missionInfo.getFirstChild();
        while (servers != null) {
            if (ANALYZE_CONTROL_STOP == analyzeControl) {
                XulLog.i(TAG, "getDataForMgtvSpeedTest() AYALYZE_CONTROL_STOP");
                return ANALYZE_STATE_STOPPED;
            }

            // A missing or non-numeric max_time stays 0, and the check below skips such items,
            // which also keeps a zero duration out of calculateDownloadSpeed.
            int max_time = 0;
            try {
                max_time = Integer.valueOf(servers.getAttributeValue("max_time"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String url = servers.getAttributeValue("url");
            if (max_time > 0 && url != null) {
                String id = servers.getAttributeValue("id");
                state = calculateSpeedByDownloadingFile(1, id, url, max_time);
                if (ANALYZE_STATE_STOPPED == state) {
                    return state;
                }
            } else {
                XulLog.i(TAG, "testMediaServer(), invalid scUrlInfo:");
            }
            servers = servers.getNext();
        }
        state = ANALYZE_STATE_OK;
        return state;
    }

    /**
     * 通过文件流计算下载速度<br>
     *
     * @return 2 URL无效 </br> 5 测试被停止 </br> 3 下载结束 <br>
     */
    private int calculateSpeedByDownloadingFile(int serverType, String id, String url, int max_time) {
        // Reads the URL for up to max_time seconds and converts the bytes read into kbps over
        // max_time. It returns ABORTED without recording anything if the URL cannot be parsed, and
        // a stop during reading posts the list and returns STOPPED. Every other outcome, including
        // a connect or read error, records a speed entry (0 on error) and returns OK.
        XulLog.i(TAG, "calculateSpeedByDownloadingFile(), enter");
        int state = ANALYZE_STATE_ABORTED;
        long dataSize = 0;
        // Budget in milliseconds; a max_time of 5 gives 5000, used both for the Timer and as a
        // direct elapsed-time check in the read loop.
        long downloadTime = max_time * 1000;
        long endTime = 0;
        URL targetURL = null;
        try {
            targetURL = new URL(url);
            XulLog.i(TAG, "calculateSpeedByDownloadingFile(), download url:" + targetURL.toString());
        } catch (MalformedURLException e) {
            //url解析失败则返回
            e.printStackTrace();
            return state;
        }
        String domain = "";
        String urlPattern = "^http[s]?://([^\\s]*?)[:,/]{1}";
        Pattern pattern = Pattern.compile(urlPattern);
        Matcher m = pattern.matcher(targetURL.toString());
        m.find();
        if (m.groupCount() > 0) {
            domain = m.group(1);
        }

        // The Timer runs on its own thread and only flips isTimeOut; the read loop notices this
        // after its next read returns, so a stalled read is bounded by the 10 s read timeout
        // rather than by the timer.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                isTimeOut = true;
            }
        };

        XulLog.i(TAG, "calculateSpeedByDownloadingFile(), sStruct:" + url);
        try {
            isTimeOut = false;
            int outputIN = 0;
            long outputTime = 1000L;
            byte[] buff = new byte[1024 * 10];
            // Sets the JVM-wide http.keepAlive system property to false, which affects every later
            // URLConnection in the process, not just this one.
            System.setProperty("http.keepAlive", "false");
            URLConnection conn = targetURL.openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_LENGTH);
            conn.setReadTimeout(HTTP_TIMEOUT_LENGTH);
            // The timer starts before getInputStream, so connect time counts against the timer,
            // while startTime is taken only after the stream opens, so the elapsed-time check
            // excludes it.
            timer.schedule(task, downloadTime);
            final InputStream in = conn.getInputStream();
            long startTime = System.currentTimeMillis();
            // outputTime steps through 1000, 2000 and so on, so progress is logged about once a
            // second of measured time.
            while ((outputIN = in.read(buff, 0, buff.length)) != -1) {
                dataSize += outputIN;
                endTime = System.currentTimeMillis();
                long passedTime = endTime - startTime;
                if (passedTime > outputTime) {
                    outputTime += 1000L;
                    XulLog.i(TAG, "calculateSpeedByDownloadingFile(), dataSize:" + dataSize);
                    XulLog.i(TAG, "calculateSpeedByDownloadingFile(), endTime:" + endTime + ", startTime:" + startTime + ", endTime-startTime:" + (endTime - startTime) + ", isTimeOut:" + isTimeOut);
                }
                // Either the timer firing or the measured elapsed time passing downloadTime ends
                // the read, whichever comes first.
                if (isTimeOut || passedTime > downloadTime) {
                    break;
                }
                // On stop, the stream is closed on this thread and the current list, without an
                // entry for this URL, is posted before returning STOPPED.
                if (ANALYZE_CONTROL_STOP == analyzeControl) {
                    in.close();
                    timer.cancel();
                    timer = null;
                    XulLog.i(TAG, "calculateSpeedByDownloadingFile() download AYALYZE_CONTROL_STOP");
                    XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TEST_SPEED_SERVER_FINISH).setData(downloadSpeed).post();
                    //终止测试
                    return ANALYZE_STATE_STOPPED;
                }
            }
            XulLog.i(TAG, "异步in.close()");
            // Closing on a separate thread lets the measurement continue without waiting for the
            // stream close to return.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        XulLog.i(TAG, "in.close() start");
                        in.close();
                        XulLog.i(TAG, "in.close() end");
                    } catch (IOException e) {
                        e.printStackTrace();
                        XulLog.i(TAG, "in.close() IOException e=" + e.toString());
                    }
                }
            }).start();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout or any other failure zeroes dataSize, so the entry below records 0 kbps
            // for this URL.
            dataSize = 0;
        } catch (Exception e) {
            e.printStackTrace();
            dataSize = 0;
        }
        // timer is null only after the stop branch, which already cancelled it; cancelling here
        // drops the pending task when the read ended before the budget.
        if (timer != null) {
            timer.cancel();
        }
        //获取下载速度
        XulDataNode speedData = XulDataNode.obtainDataNode("speed");
        speedData.setAttribute("id", id);
        speedData.setAttribute("url", url);
        // The speed uses the configured max_time as its duration, not the measured elapsed time.
        int speed = calculateDownloadSpeed(dataSize, max_time);
        speedData.setAttribute("kbsp", speed);
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        // execQueryClause and handleStopTestSpeed replace downloadSpeed with a fresh node; the
        // entry and max_speed go into whichever list is current.
        if (downloadSpeed != null) {
            downloadSpeed.appendChild(speedData);
            downloadSpeed.setAttribute("max_speed", maxSpeed);
        }
        XulLog.i(TAG, "calculateSpeedByDownloadingFile(), speedData.id:" + speedData.getAttributeValue("id") + ", speedData.url:" + speedData.getAttributeValue("url") + ", speedData.kbsp:" + speedData.getAttributeValue("kbsp"));
        // The result of calculateNetSpeed is only logged; the stored kbsp comes from
        // calculateDownloadSpeed.
        XulLog.i(TAG, "calculateSpeedByDownloadingFile(), calculateNetSpeed:" + calculateNetSpeed(dataSize, max_time));
        // Posts the same accumulated list node after each URL, so listeners see it grow by one
        // entry per message.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TEST_SPEED_SERVER_FINISH).setData(downloadSpeed).post();
        return ANALYZE_STATE_OK;
    }

    /**
     * 计算下载速度
     *
     * @param dataSize     下载字节大小 B
     * @param downloadTime 下载时间 S
     */
    private int calculateDownloadSpeed(long dataSize, int downloadTime) {
        // Converts bytes to kilobits per second by dividing by 1024, taking 0.2 s off durations
        // above 2 s. Example: 1,250,000 bytes over a max_time of 5 gives 10,000,000 bits / 4.8 s /
        // 1024 ≈ 2034.5, truncated to 2034; a max_time of 2 keeps the full 2 s.
        long toltalBits = dataSize * 8;
        double dataTransTime;
        if (downloadTime > 2) {
            dataTransTime = downloadTime - 0.2;
        } else {
            dataTransTime = downloadTime;
        }
        int speed = (int) ((toltalBits / dataTransTime) / 1024);
        return speed;
    }

    /**
     * 计算网速，下载速度
     *
     * @param dataSize     下载字节大小 B
     * @param downloadTime 下载时间 S
     */
    private int calculateNetSpeed(long dataSize, int downloadTime) {
        // Used only for logging: it rounds the byte count up to whole 1440-byte units, counts each
        // unit as 1506 bytes, then applies the same duration rule as calculateDownloadSpeed.
        // Example: 14,400 bytes make 10 units, which is 15,060 bytes or 120,480 bits; over 2 s
        // that is 60,240 / 1024 ≈ 58.8, truncated to 58.
        int ethPacketDataSize = 1440;
        long tssize = dataSize;
        int speed = 0;
        long ethPacketNum = (long) Math.ceil((double) tssize * 1d / ethPacketDataSize);
        long toltalBytes = 1506 * ethPacketNum;
        long toltalBits = toltalBytes * 8;
        double dataTransTime = 0;

        if (downloadTime > 2) {
            dataTransTime = downloadTime - 0.2;
        } else {
            dataTransTime = downloadTime;
        }
        speed = (int) ((toltalBits / dataTransTime) / 1024);
        XulLog.i(TAG, "calculateNetSpeed(), tsdataSize:" + tssize + ", tsdatabits:" + tssize * 8 + ",downloadTime:" + downloadTime);
        XulLog.i(TAG, "calculateNetSpeed(), ethPacketNum:" + ethPacketNum + ", toltalBytes:" + toltalBytes + ", toltalBits:" + toltalBits);
        XulLog.i(TAG, "calculateNetSpeed(), dataTransTime:" + dataTransTime + ", speed:" + speed);
        return speed;
    }

    /**********************************基础信息确认流程****************************************/
    /**
     * N1A1连通性测试<br>
     *
     * @return 3 连接成功 </br> 4 连接失败 </br> 5 测试被停止</br>
     */
    private int testN1A1() {
        // Sends up to three GET requests to AppVersion.getN1AUrl(), each through a fresh client
        // with 10 s timeouts, and returns OK on the first 200. Three non-200 answers, or an
        // exception (which ends the retries), give ABNORMAL while the run is active; a stop seen
        // before an attempt or after the loop gives STOPPED.
        int connected = ANALYZE_STATE_STOPPED;
        HttpResponse httpResponse = null;
        HttpGet request = new HttpGet();
        URI uri = URI.create(AppVersion.getN1AUrl());
        request.setURI(uri);
        XulLog.i(TAG, "testN1A1() url:" + AppVersion.getN1AUrl());
        for (int times = 0; times < 3; times++) {
            try {
                if (ANALYZE_CONTROL_STOP == analyzeControl) {
                    return connected;
                }
                DefaultHttpClient httpClient = getHttpClient();
                httpResponse = httpClient.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (200 == statusCode) {
                    connected = ANALYZE_STATE_OK;
                    XulLog.i(TAG, "testN1A1() http request success. statusCode:" + statusCode + ", times:" + times);
                    return connected;
                } else {
                    XulLog.i(TAG, "testN1A1() http request failed. statusCode:" + statusCode + ", times:" + times);
                }
            } catch (Exception e) {
                e.printStackTrace();
                connected = ANALYZE_STATE_STOPPED;
                XulLog.e(TAG, "testN1A1() Exception");
                break;
            }
        }
        if (ANALYZE_CONTROL_STOP != analyzeControl) {
            connected = ANALYZE_STATE_ABNORMAL;
        }
        return connected;
    }

    /**
     * Builds a new DefaultHttpClient with 10 s connect and socket timeouts, registering plain http
     * on port 80 and https on port 443; testN1A1 calls it once per attempt.
     */
    private DefaultHttpClient getHttpClient() {
        final DefaultHttpClient httpClient;
        BasicHttpParams params = new BasicHttpParams();
        // set the timeout in milliseconds until a connection is established
        // The default value is zero, that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_LENGTH);
        // set the default socket timeout (SO_TIMEOUT) in milliseconds
        // which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_LENGTH);
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schReg);
        httpClient = new DefaultHttpClient(connectionManager, params);
        return httpClient;
    }

    /**
     * 测试到网关的连通性
     *
     * @return 3 网关正常</br>4 网关异常</br>2 被中断</br>5 测试被停止</br>
     */
    private int testGateway() {
        // Pings the gateway up to 10 times with one packet each, sleeping 500 ms after each miss,
        // and returns OK on the first PING_STATE_OK. The literal 4 equals ANALYZE_STATE_ABNORMAL
        // and is returned when no gateway IP is found or all ten pings fail; an interrupted sleep
        // returns ABORTED.
        int connected = 4;
        String ipOfGateway = NetTools.getGatewayIp();
        if(!TextUtils.isEmpty(ipOfGateway)){
            int tryTimes = 10;
            for (int i = 0; i < tryTimes; i++) {
                if (ANALYZE_CONTROL_STOP == analyzeControl) {
                    XulLog.i(TAG, "testGateway() ping AYALYZE_CONTROL_STOP");
                    //强制停止测试
                    return ANALYZE_STATE_STOPPED;
                }

                if (pingHost(ipOfGateway, 1) == PING_STATE_OK) {
                    return ANALYZE_STATE_OK;
                }

//            间隔PING_INTERVAL_TIME之后才进行下一次Pings
                try {
                    // Ten misses add 5 s of sleep on top of the time the ping runs themselves
                    // take.
                    Thread.sleep(PING_INTERVAL_TIME);
                } catch (InterruptedException e) {
                    XulLog.d(TAG, "testGateway() sleep() Exception: InterruptedException.");
                    e.printStackTrace();
                    return ANALYZE_STATE_ABORTED;
                }
            }
        }
        return connected;
    }

    /**
     * 使用Ping工具网络连通性检测<br>
     *
     * @param ip
     * @param pingTime
     * @return 0连接正常； 1连接异常； 2连接失败<br>
     */
    private int pingHost(String ip, int pingTime) {
        // Runs /system/bin/ping with -c pingTime, waits for it to exit, then reads its output. A
        // non-zero exit code, no summary line, an IOException or an interrupt each give ABNORMAL;
        // a summary line gives OK if the received count is above 0, else FAILED.
        int connected;
        Process proc;
        BufferedReader pingReader = null;
        try {
            proc = Runtime.getRuntime().exec("/system/bin/ping -c " + pingTime + " " + ip);

            pingReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

//            ping序列出错，包含或返回非0
            int status = proc.waitFor();

            // Matches a summary line such as "1 packets transmitted, 1 received, 0% packet loss";
            // group 1 is then "1". Because the first .+ is greedy, group 1 holds only the digit
            // directly before " received", and with testGateway's single packet that count is 0 or
            // 1.
            Pattern result_pattern = Pattern.compile("\\d+\\s+packets\\s+transmitted.+(\\d+)\\s+received.+", Pattern.CASE_INSENSITIVE);

            if (status != 0) {
                // response error
                connected = PING_STATE_ABNORMAL;
                XulLog.i(TAG, "pingHost() PING_STATE_ABNORMAL. host ip:" + ip + ", status:" + status);
                while (pingReader.ready()) {
                    String info = pingReader.readLine();
                    XulLog.i(TAG, "pingHost() ping PING_STATE_ABNORMAL info:" + info);
                }
                return PING_STATE_ABNORMAL;
            }

            // Lines are read while ready() reports buffered data, after the process has exited;
            // the first matching line decides the result.
            while (pingReader.ready()) {
                String info = pingReader.readLine();
                XulLog.i(TAG, "pingHost() ping result:" + info);
                Matcher m = result_pattern.matcher(info);
                if (m.matches()) {
                    String received = m.group(1).toLowerCase();
                    XulLog.i(TAG, "pingHost() m.group(1). received:" + received);

                    if (Integer.parseInt(received) > 0) {
                        // ping received pkg more than ZERO, means success
                        XulLog.i(TAG, "pingHost() success");
                        connected = PING_STATE_OK;
                    } else {
                        XulLog.i(TAG, "pingHost() failed");
                        connected = PING_STATE_FAILED;
                    }
                    return connected;
                }
            }
            return PING_STATE_ABNORMAL;
        } catch (IOException e) {
            XulLog.d(TAG, "pingHost() Exception: IOException.");
            e.printStackTrace();
//            无法执行ping指令
            return PING_STATE_ABNORMAL;
        } catch (InterruptedException e) {
//            线程中断
            XulLog.d(TAG, "pingHosts() Exception: InterruptedException.");
            e.printStackTrace();
            return PING_STATE_ABNORMAL;
        } finally {
            // Closes only the reader, on every return path above.
            if (pingReader != null) {
                try {
                    pingReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called with a path and a state at each transition in startTestSpeed and on stop; its body
     * takes no action with them.
     */
    private void notifyAnalyzeState(int networkPath, int state) {
    }
}
