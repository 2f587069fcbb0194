/*
 * Queues UploadInfo items and drains them on one background thread begun by start. add pushes to
 * uploadList and wakes the thread; with the queue empty and Logger.uploadMode 1, the thread takes
 * the newest cached zip from disk. Success removes the item's cache directory, and result 2 writes
 * it back for a later retry.
 */
package com.dalnorix.tianwei.sdk.upload;

import android.text.TextUtils;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.util.LinkedList;

public class UploadService{

	private static UploadService instance;

	private final LinkedList<UploadInfo> uploadList = new LinkedList<UploadInfo>();

	private final Object waitObject = new Object();

	private Boolean isRunning = false;

	private BaseUploadImpl uploadClient;

	private UploadService(){
	}

	public static synchronized UploadService getInstance(){
		if (instance == null) {
			instance = new UploadService();
		}
		return instance;
	}
	
	public synchronized void start(int uploadClientType){
		if (this.isRunning) {
			return;
		}
		this.isRunning = true;
		// Type 2 selects the local client and 1 the HTTP client; any other value leaves
		// uploadClient unchanged.
		if (uploadClientType == 2) {
			uploadClient = new LocalPostUploadImpl();
		} else if (uploadClientType == 1) {
			uploadClient = new HttpPostUploadImpl();
		}
		UploadThread uploadThread = new UploadThread();
		uploadThread.start();
	}

	public void end() {
		this.isRunning = false;
	}

	public void add(UploadInfo upfer) {
		synchronized (uploadList) {
			uploadList.add(upfer);
		}
		notifyThread();
	}

	private UploadInfo getUploadInfo() {
		synchronized (uploadList) {
			UploadInfo uploadInfo = null;
			if (uploadList.size() > 0) {
				uploadInfo = uploadList.pop();
			} else {
				// The cached item is deleted from disk as it is read, so until a failed upload
				// saves it again it exists only in memory.
				if (Logger.uploadMode == 1) {
					UploadInfo uploadInfoZip = ZipFlieTools.readLatestLogZipFileAndRemove();
					if (uploadInfoZip != null) {
						return uploadInfoZip;
					}
				}
			}
			return uploadInfo;
		}
	}

	private void waitThread(){
		synchronized (waitObject) {
			try {
				// The emptiness check runs while waitObject is held, and notifyThread needs that
				// monitor, so an add after the check cannot notify before wait releases it.
				synchronized (uploadList) {
					if (!uploadList.isEmpty()) {
						return;
					}
				}
				waitObject.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void notifyThread(){
		synchronized (waitObject) {
			try {
				waitObject.notify();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private class UploadThread extends Thread{
		private boolean run = true;

		@Override
		public void run() {
			while (this.run && isRunning && !isInterrupted()) {
				UploadInfo uploadInfo = getUploadInfo();
				if (uploadInfo == null) {
					waitThread();
					continue;
				}
				int uploadResult;
				// One-shot flag: only the next item goes over HTTP, reusing uploadClient when it
				// is already the HTTP client.
				if (Logger.isTriggerUploadToService) {
					Logger.isTriggerUploadToService = false;
					if (uploadClient != null && uploadClient instanceof HttpPostUploadImpl) {
						uploadResult = uploadClient.doUpload(uploadInfo);
					} else {
						uploadResult = new HttpPostUploadImpl().doUpload(uploadInfo);
					}
				} else {
					uploadResult = uploadClient.doUpload(uploadInfo);
				}

				if (uploadResult == 1 && !TextUtils.isEmpty(uploadInfo.filePath)) {
					ZipFlieTools.deleteLogZipFileByPath(uploadInfo.filePath);
				} else if (uploadResult == 2) {
					int uploadFailCount = uploadInfo.info.getUploadFailCount();
					// With retryMaxCount 3, failures at counts 0 and 1 are saved as 1 and 2; at 2,
					// 3 < 3 is false and the item is dropped, giving three attempts.
					if (uploadFailCount + 1 < Logger.retryMaxCount) {
						uploadInfo.info.setUploadFailCount(uploadFailCount + 1);
						ZipFlieTools.saveZipFile(uploadInfo);
					}
				}
			}
		}
	}
}
