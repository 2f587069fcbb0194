/*
 * Keeps failed uploads under Logger.zipFileSaveDirectoryPath/logCatCache, one time-named directory
 * per item holding the zip bytes as <fileKey>_<fileName> and the BaseInfo serialized into a file
 * named UploadInfo. saveZipFile writes an item, evicting the oldest directory once the count
 * reaches Logger.zipFileMaxSize. The readers rebuild UploadInfo objects by telling the two files
 * apart by an underscore in the name. Deserialization passes a class filter, and any read error
 * makes a reader return null.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 将日志zip缓存到Logger.zipFileSaveDirectoryPath下的logCatCache目录
 * logCatCache目录下每次保存创建一个文件夹，数量达到Logger.zipFileMaxSize时删除最早修改的文件夹
 */
public class ZipFlieTools {

	/**
	 * 保存zip文件到Logger.zipFileSaveDirectoryPath下的logCatCache目录
	 */
	public static void saveZipFile(UploadInfo uploadInfo){
		try {
			File zipDirectoryParent = checkDirectroyIsExists();
			File[] zipDirectory = zipDirectoryParent.listFiles();
			// One directory is evicted per save: the last after the newest-first sort, which is
			// the oldest by modification time.
			if (zipDirectory.length >= Logger.zipFileMaxSize) {
				orderByDate(zipDirectory);
				deleteAllFilesOfDir(zipDirectory[zipDirectory.length -1]);
			}
			// The name comes from LoggerTime.getCurrentTime; if mkdir returns false, for example
			// because that name already exists, nothing is saved for this item.
			File currZipDir = new File(zipDirectoryParent.getAbsolutePath() + "/" + LoggerTime.getCurrentTime());
			if (currZipDir.mkdir()) {
				File currZipFile = new File(currZipDir.getAbsolutePath() + "/" + uploadInfo.fileKey + "_" + uploadInfo.fileName);
				if (currZipFile.createNewFile()) {
					FileOutputStream fout = new FileOutputStream(currZipFile);
					uploadInfo.byteArrayOutputStream.writeTo(fout);
					fout.flush();
					fout.close();
				} else {
					Log.e("ZipFlieTools","zip文件创建失败");
				}
				// This name has no underscore, which is how the readers tell it apart from the zip
				// file.
				File baseFile = new File(currZipDir.getAbsolutePath() + "/UploadInfo");
				if (baseFile.createNewFile()) {
					FileOutputStream fileOutputStream = new FileOutputStream(baseFile);
					ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutputStream);
					objectOutput.writeObject(uploadInfo.info);
					objectOutput.flush();
					objectOutput.close();
					fileOutputStream.close();
				} else {
					Log.e("ZipFlieTools","上报字段文件创建失败");
				}
			} else {
				Log.e("ZipFlieTools","zip文件夹创建失败");
			}
		} catch (Exception e) {
			Log.e("ZipFlieTools","保存文件出错");
			e.printStackTrace();
		}
	}

	/**
	 * 读取Logger.zipFileSaveDirectoryPath下logCatCache目录中保存的全部zip文件
	 * @return ArrayList<UploadInfo>：上报失败缓存的日志zip等实体信息，出错时为null
	 */
	public static ArrayList<UploadInfo> readAllLogZipFile(){
		ArrayList<UploadInfo> infos = new ArrayList<>();
		try {
			File zipDirectoryParent = checkDirectroyIsExists();
			File[] zipDirectory = zipDirectoryParent.listFiles();

			for (File file : zipDirectory) {
				File[] currZipFiles = file.listFiles();
				UploadInfo info = new UploadInfo();
				String fileKey = "";
				String fileName = "";
				for (File currZipFile : currZipFiles) {
					FileInputStream fInput = new FileInputStream(currZipFile);
					if (currZipFile.getName().contains("_")) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] temp = new byte[1024];
						int size;
						while ((size = fInput.read(temp)) != -1) {
							out.write(temp, 0, size);
							info.byteArrayOutputStream = out;
						}
						// Only the first two underscore-separated parts are kept: "applog_a_b.zip"
						// gives key "applog" and name "a".
						String[] split = currZipFile.getName().split("_");
						fileKey = split[0];
						fileName = split[1];
					} else {
						ObjectInputStream oInput = openInfoStream(fInput);
						info.info = (BaseInfo) oInput.readObject();
					}
				}
				info.fileKey = fileKey;
				info.fileName = fileName;
				// filePath is the item's directory, not the zip file, so deleteLogZipFileByPath
				// removes both stored files.
				info.filePath = file.getAbsolutePath();
				infos.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZipFlieTools","读取全部zip文件出错");
			// One unreadable directory discards the whole list, not just that entry.
			infos = null;
		}
		return infos;
	}

	/**
	 * Being synchronized, two callers cannot read and delete the same directory; the deletion
	 * happens whether or not the caller's upload later succeeds.
	 */
	public static synchronized UploadInfo readLatestLogZipFileAndRemove() {
		UploadInfo uploadInfo = readLatestLogZipFile();
		if (uploadInfo == null || TextUtils.isEmpty(uploadInfo.filePath)) {
			return uploadInfo;
		}
		deleteLogZipFileByPath(uploadInfo.filePath);
		return uploadInfo;
	}

	/**
	 * 读取Logger.zipFileSaveDirectoryPath下logCatCache目录中最新保存的zip文件
	 * @return UploadInfo：上报失败缓存的日志zip等实体信息，没有缓存或出错时为null
	 */
	private static UploadInfo readLatestLogZipFile(){
		UploadInfo uploadInfo;
		try {
			File zipDirectoryParent = checkDirectroyIsExists();
			File[] zipDirectory = zipDirectoryParent.listFiles();

			if (zipDirectory.length == 0) {
				return null;
			}
			uploadInfo = new UploadInfo();

			if (zipDirectory.length > 2) {
				orderByDate(zipDirectory);
			}
			// After orderByDate's newest-first sort, index 0 is the newest directory.
			File currZipFile = zipDirectory[0];
			File[] currZipFiles = currZipFile.listFiles();
			String fileKey = "";
			String fileName = "";
			for (File file : currZipFiles) {
				FileInputStream fInput = new FileInputStream(file);
				if (file.getName().contains("_")) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] temp = new byte[1024];
					int size;
					while ((size = fInput.read(temp)) != -1) {
						out.write(temp, 0, size);
						uploadInfo.byteArrayOutputStream = out;
					}
					String[] split = file.getName().split("_");
					fileKey = split[0];
					fileName = split[1];
				} else {
					ObjectInputStream oInput = openInfoStream(fInput);
					// An InvalidClassException from the class filter lands in the catch below, and
					// the method returns null.
					uploadInfo.info = (BaseInfo) oInput.readObject();
				}
			}

			uploadInfo.fileKey = fileKey;
			uploadInfo.fileName = fileName;
			uploadInfo.filePath = currZipFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZipFlieTools","读取zip文件出错");
			uploadInfo = null;
		}
		return uploadInfo;
	}
	
	public static boolean deleteLogZipFileByPath(String path){
		File delDir = new File(path);
		boolean isDel = false;
		if (delDir.exists()) {
			isDel = deleteAllFilesOfDir(delDir);
		}
		return isDel;
	}
	
	/**
	 * Recurses depth-first, so each directory is emptied before its own delete; the result
	 * reflects only the delete of path itself, and a child left behind makes that final delete
	 * fail.
	 */
	private static boolean deleteAllFilesOfDir(File path) {
		boolean isDel = false;
		try{
			if (!path.exists()) {
				return false;
			}
			if (path.isFile()) {
				isDel = path.delete();
				return isDel;
			}
			File[] files = path.listFiles();
			for (File file : files) {
				deleteAllFilesOfDir(file);
			}
			isDel = path.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDel;
	}

	private static ObjectInputStream openInfoStream(InputStream in) throws IOException {
		// Keeps the trailing dot, e.g. "com.dalnorix.tianwei.sdk.bo.", so only classes directly
		// under that package prefix pass.
		final String infoPackage = BaseInfo.class.getName().substring(0, BaseInfo.class.getName().lastIndexOf('.') + 1);
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> cls = super.resolveClass(desc);
				// Allowed: primitives, String, arrays of primitives, BaseInfo and its subclasses,
				// and names starting with the bo package prefix; any other class resolved here
				// aborts the read.
				if (cls.isPrimitive() || cls == String.class
						|| (cls.isArray() && cls.getComponentType().isPrimitive())
						|| BaseInfo.class.isAssignableFrom(cls)
						|| cls.getName().startsWith(infoPackage)) {
					return cls;
				}
				throw new InvalidClassException(desc.getName(), "unexpected class in UploadInfo");
			}
		};
	}

	private static File checkDirectroyIsExists() {
		// mkdir creates only the last level, so Logger.zipFileSaveDirectoryPath has to exist
		// already for logCatCache to be made.
		File zipDirectoryParent = new File(Logger.zipFileSaveDirectoryPath+"/logCatCache");
		if (!zipDirectoryParent.exists()) {
			zipDirectoryParent.mkdir();
		}
		return zipDirectoryParent;
	}

	/**
	 * 按日期倒序（最后保存的文件在集合第一位）
	 * @param zipDirectory 目录集合
	 */
	private static void orderByDate(File[] zipDirectory){
		Arrays.sort(zipDirectory, new Comparator<File>() {
			@Override
			public int compare(File file, File newFile) {
				// The long difference is reduced to -1, 0 or 1 rather than cast to int, so large
				// gaps cannot overflow; the newer file sorts first.
				long diff = file.lastModified() - newFile.lastModified();
				if (diff > 0) {
					return -1;
				} else if (diff == 0) {
					return 0;
				} else {
					return 1;
				}
			}

			@Override
			public boolean equals(Object obj) {
				return true;
			}
		});
	}

}
