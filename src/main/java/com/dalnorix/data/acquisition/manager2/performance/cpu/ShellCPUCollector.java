/*
 * Samples CPU usage by running the shell command top once per run and reading its User and System
 * percentages. start posts CPURunnable after the interval. Each successful run parses the output,
 * reports one CPURate_SDKPrivate to the audience and calls repeat. A non-zero exit, a missing
 * field, or an exception while running or parsing instead reports error to the audience and
 * returns without calling repeat.
 */
package com.dalnorix.data.acquisition.manager2.performance.cpu;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanInternal.CPURate_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.manager2.performance.AbsCollector;
import com.dalnorix.data.acquisition.manager2.performance.IAudience;
import com.dalnorix.data.acquisition.utils.ShellUtils;

/**
 * cpu监听器，采用shell命令top进行cpu性能采集
 */

public class ShellCPUCollector extends AbsCollector {


    public ShellCPUCollector(String clientId) {
        super(clientId);

    }


    @Override
    public void start(STCDataShareCenter dataShare, IAudience audienceParam, int intervalNew) {
        super.start(dataShare, audienceParam, intervalNew);
        handler.postDelayed(runnable, (long) interval);
    }


    class CPURunnable implements Runnable {

        @Override
        public void run() {
            if (isCollecting) {
                try {
                    // The command runs with root when checkRootPermission reports that root is
                    // available.
                    ShellUtils.CommandResult cr = ShellUtils.execCommand("top -n 1", ShellUtils.checkRootPermission());
                    if (cr.result != 0) {
                        if (audience != null) {
                            if (isCollecting) {
                                audience.error(ShellCPUCollector.this);
                            }
                        }
                        return;
                    }
                    String infos = cr.successMsg;
                    String user = "";
                    String system = "";
                    infos = infos.trim();
                    // The summary is split on commas, and each piece is matched by its first word.
                    // Example: "User 12%, System 5%, IOW 0%, IRQ 0%" gives user "12" and system
                    // "5", taken as the second whitespace-separated word with the percent sign
                    // removed.
                    String[] ard = infos.split(",");
                    int countStop = 0;
                    for (int i = 0; i < ard.length; i++) {
                        if (ard[i].trim().startsWith("User")) {
                            user = ard[i].trim().split("\\s+")[1].trim().replace("%", "");
                            countStop++;
                            // The scan stops at the second labelled piece, so later text is not
                            // read.
                            if (countStop >= 2) {
                                break;
                            }
                        } else if (ard[i].trim().startsWith("System")) {
                            system = ard[i].trim().split("\\s+")[1].trim().replace("%", "");
                            countStop++;
                            if (countStop >= 2) {
                                break;
                            }
                        }
                    }
                    // If either label was not found, its value is still the empty string and the
                    // run counts as a failure.
                    if (TextUtils.isEmpty(user) || TextUtils.isEmpty(system)) {
                        if (audience != null) {
                            if (isCollecting) {
                                audience.error(ShellCPUCollector.this);
                            }
                        }
                        return;
                    }

                    // parseInt accepts only whole numbers, so a value such as "12.5" throws and is
                    // handled by the catch below. With the example above, appTime is 12 + 5 = 17.
                    int appTime = Integer.parseInt(user) + Integer.parseInt(system);

                    // totalTime holds only the User figure, which is 12 in the example.
                    int totalTime = Integer.parseInt(user);

                    CPURate_SDKPrivate cpuR = new CPURate_SDKPrivate(dataShareCenter, System.currentTimeMillis(), appTime, totalTime);
                    audience.perform(ShellCPUCollector.this, cpuR);
                    repeat();
                } catch (Exception e) {
                    if (audience != null) {
                        if (isCollecting) {
                            audience.error(ShellCPUCollector.this);
                        }
                    }
                    return;
                }


            }
        }
    }

    @Override
    protected Runnable initRunnable() {
        return new CPURunnable();
    }
}
