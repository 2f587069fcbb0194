/*
 * Runs a one-shot network diagnosis and writes each finding into SelfCheckHelper under this
 * class's random ID, so the results appear beside other pages' self-check logs. test() clears
 * earlier entries, records connectivity, link type, local IP and the EPG address, then requests
 * the EPG address over HTTP. Only when that request does not succeed does it ping the gateway,
 * resolve the EPG host and trace the route to it. setEpgUrl must be called before test(),
 * otherwise the probes are skipped and an error is logged. A single eagerly created instance holds
 * the epgUrl for all callers.
 */
package com.dalnorix.selfcheck;

import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 网络检测工具
 */
public class NetCheckHelper {

    private static final String TAG = NetCheckHelper.class.getSimpleName();
    private static final String SELF_CHECK_TAG = "网络检测";

    /**
     * Random per process, so the key for network entries changes on each app start; getCheckList
     * uses it to pick these entries out and list them first.
     */
    public static final String ID = UUID.randomUUID().toString();

    private static NetCheckHelper ourInstance = new NetCheckHelper();

    private String epgUrl;  // EPG入口地址

    private NetCheckHelper() {
    }

    public static NetCheckHelper getInstance() {
        return ourInstance;
    }

    public void setEpgUrl(String url) {
        this.epgUrl = url;
    }

    public void test() {
        XulLog.d(TAG, "test");
        // Dropping the previous run's page first makes each call replace the report instead of
        // appending to it.
        SelfCheckHelper.getInstance().clear(ID);
        boolean isConnected = NetTools.isConnected();
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG,  "网络连接" +  (isConnected ? "OK" : "FAILED"),
                isConnected ? CheckState.OK : CheckState.ERROR);
        String ip = "";
        // Wi-Fi takes its address from the WLAN interface and any other link uses the generic
        // local-address lookup; both are logged as OK even when empty.
        boolean isWifi = NetTools.isWifi(App.getAppContext());
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "网络连接类型：" + (isWifi ? "无线" : "有线"), CheckState.OK);
        XulLog.d(TAG, "isWifi:" + isWifi);
        if (isWifi) {
            ip = NetTools.getWlanIp(App.getAppContext());
        } else {
            ip = NetTools.getLocalIpAddress();
        }
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "IP地址：" + ip, CheckState.OK);
        // An empty or null address is logged as an error, and all the probes below are then
        // skipped.
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "EPG地址：" + epgUrl, TextUtils.isEmpty(epgUrl) ? CheckState.ERROR : CheckState.OK);
        XulLog.d(TAG, "epgUrl:" + epgUrl);
        if (!TextUtils.isEmpty(epgUrl)) {
            // A reachable EPG ends the diagnosis; the gateway, DNS and route checks run only to
            // explain a failed request.
            if (testEpgHost()) {
                return;
            }
            testGateway();

            try {
                InetAddress addr = InetAddress.getByName(URI.create(epgUrl).getHost());
                String host = addr.getHostName();//域名
                String ipStr = addr.getHostAddress(); //ip 地址
                if (!TextUtils.equals(ipStr, host)) {
                    SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "EPG入口DNS解析IP为：" + ipStr, CheckState.OK);
                }
                // The traceroute targets the resolved IP rather than the host name.
                tracert(ipStr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // When resolution fails, no traceroute is run.
                SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "域名解析失败", CheckState.ERROR);
            }

        }
    }

    /**
     * 测试EPG入口是否可以访问
     */
    private boolean testEpgHost() {
        // Returns true only for HTTP 200. Any other status is logged with its code and returns
        // false. An exception such as a timeout or a refused connection falls through to the
        // generic error entry at the end.
        boolean ret = false;
        HttpGet httpget = new HttpGet();
        httpget.setURI(URI.create(epgUrl));
        XulLog.i(TAG, "testEpgHost() url:" + epgUrl);
        for (int i = 0; i < 3; i++) {
            try {
                // A fresh client and connection manager are built for each attempt.
                DefaultHttpClient httpClient = getHttpClient();
                HttpResponse response = httpClient.execute(httpget);
                int statusCode = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    XulLog.i(TAG, "testEpgHost() http request success. statusCode:" + statusCode + ", times:" + i);
                    SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "EPG入口访问正常", CheckState.OK);
                    return true;
                } else {
                    XulLog.i(TAG, "testEpgHost() http request failed. statusCode:" + statusCode + ", times:" + i);
                    SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "EPG入口不能访问 StatusCode:" + statusCode, CheckState.ERROR);
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
                XulLog.e(TAG, "testEpgHost() Exception");
                break;
            }
        }
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "EPG入口不能访问", CheckState.ERROR);
        return ret;
    }

    private DefaultHttpClient getHttpClient() {
        // Connect and read timeouts are both 10000 ms, so an unresponsive EPG host can hold the
        // check for about ten seconds in each phase; http uses plain sockets on port 80 and https
        // the default SSL factory on port 443.
        HttpParams httpParams = new BasicHttpParams();
        /* 设置连接超时和 Socket 超时 */
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        // Create an HttpClient with the ThreadSafeClientConnManager.
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
        DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);
        return httpClient;
    }

    private boolean testGateway() {
        // Pings the gateway one packet at a time, up to 10 times with 500 ms pauses, and returns
        // true on the first reply. An interrupted sleep stops with false. Each failed pingHost
        // call writes its own entry, so an unreachable gateway can leave ten entries, and no
        // summary entry is added after the last one.
        boolean ret = false;
        String gatewayIp = NetTools.getGatewayIp();
        XulLog.d(TAG, "gateway ip:" + gatewayIp);
        if (!TextUtils.isEmpty(gatewayIp)) {
            final int MAX_PING_TIMES = 10;
            for (int i = 0; i < MAX_PING_TIMES; i++) {
                if (pingHost(gatewayIp, 1)) {
                    SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "网关通畅", CheckState.OK);
                    return true;
                }
                // 在Ping主机失败的情况下等待接着Ping　Host
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    XulLog.d(TAG, "testGateway() sleep() Exception: InterruptedException.");
                    e.printStackTrace();
                    return ret;
                }
            }
        } else {
            SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "网关地址为空:", CheckState.ERROR);
        }
        return ret;
    }

    private boolean pingHost(String host, int pingTimes) {
        // ping主机返回单个主机的状态码
        final int PING_STATE_NORMAL = 0;      // 正常情况返回的状态码.

        // Must match a whole summary line such as "1 packets transmitted, 1 received, 0% packet
        // loss"; group 1 captures the received count.
        Pattern pattern = Pattern.compile("\\d+\\s+packets\\s+transmitted.+(\\d+)\\s+received.+", Pattern.CASE_INSENSITIVE);
        Process process = null;
        BufferedReader reader = null;
        String pingInfo = "";
        try {
            // waitFor blocks until ping exits, and its output is read only afterwards from the
            // buffered stream.
            process = Runtime.getRuntime().exec("/system/bin/ping -c " + pingTimes + " " + host);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int status = process.waitFor();
            XulLog.d(TAG, "pingHost status:" + status);
            // Any non-zero exit status is reported as missing permission. The remaining output
            // lines are logged, and only the last one is kept in pingInfo for the entry.
            if (PING_STATE_NORMAL != status) {
                // 由于没权限无法进行Ping　Host判断主机是否存活.
                XulLog.i(TAG, "pingHost() PING_STATE_ABNORMAL. host ip:" + host + ", status:" + status);
                while (reader.ready()) {
                    pingInfo = reader.readLine();
                    XulLog.i(TAG, "pingHost() ping PING_STATE_ABNORMAL info:" + pingInfo);
                }
                SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "无权限PING ip:" + host + " info:" + pingInfo, CheckState.ERROR);
                return false;
            } else {
                // Host is reachable, now parsing the return results
                Matcher m;
                // Lines are scanned until the summary matches, and a received count above zero
                // means the host answered. If no line matches, control reaches the fallback error
                // entry below.
                while (reader.ready()) {
                    pingInfo = reader.readLine();
                    XulLog.i(TAG, "pingHost() ping result:" + pingInfo);
                    m = pattern.matcher(pingInfo);
                    if (m.matches()) {
                        String s = m.group(1).toLowerCase();
                        XulLog.i(TAG, "pingHost() m.group(1). received:" + s);
                        if (Integer.parseInt(s) > 0) {
                            XulLog.i(TAG, "pingHost() success");
                            SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "PING成功 ip:" + host + " info:" + pingInfo, CheckState.OK);
                            return true;
                        } else {
                            XulLog.i(TAG, "pingHost() failed");
                            SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "PING失败 ip:" + host + " info:" + pingInfo, CheckState.OK);
                            return false;
                        }
                    }
                }
            }
        } catch (IOException e) {
            XulLog.d(TAG, "pingHost() Exception: IOException.");
            e.printStackTrace();
        } catch (InterruptedException e) {
            XulLog.d(TAG, "pingHosts() Exception: InterruptedException.");
            e.printStackTrace();
        }
        // Reached after an I/O failure, an interrupt, or output with no matching summary line; the
        // host is reported as unreachable.
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "无权限2PING ip:" + host + " info:" + pingInfo, CheckState.ERROR);
        return false;
    }

    private String tracert(String url) {
        // Sends a busybox traceroute command (at most 10 hops, 2 s wait per probe) through
        // HMSocketClient with its output redirected to a file on external storage. That file is
        // read after readNetResponseSync returns. Its lines are joined without separators into one
        // entry and returned; any exception logs a failure entry and yields an empty string.
        try {
            HMSocketClient socketClient = new HMSocketClient();
            socketClient.writeMess("system busybox traceroute -m 10 -w 2 " + url +" > /mnt/sdcard/traceroute.txt");
            socketClient.readNetResponseSync();

            FileInputStream fis = new FileInputStream(new File("/mnt/sdcard/traceroute.txt"));
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = in.readLine()) != null){
                buffer.append(line);
            }
            String result = buffer.toString();
            SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "tracert:" + result, CheckState.OK);
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SelfCheckHelper.getInstance().log(ID, SELF_CHECK_TAG, "tracert 失败", CheckState.ERROR);
        return "";
    }
}
