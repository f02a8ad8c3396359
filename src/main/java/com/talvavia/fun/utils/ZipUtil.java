package com.talvavia.fun.utils;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtil {
	private static final String TAG = "ZipUtil";

	/**
	 * Any failure is logged and reported as false instead of thrown, so callers only branch on the
	 * result.
	 */
	private static boolean zip(String[] sourceFilePaths, String destZipFile) {
		try {
			LogUtil.d(TAG, "start zip file -->" + destZipFile);
			ZipFile zipFile = new ZipFile(destZipFile);

			ArrayList<File> filesToAdd = new ArrayList<File>();
			for (String filePath : sourceFilePaths) {
				filesToAdd.add(new File(filePath));
			}
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set
																			// compression
																			// method
																			// to
																			// deflate
																			// compression
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // balance between compression level and speed
			zipFile.addFiles(filesToAdd, parameters);

			LogUtil.d(TAG, "zip file end");
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, "zip file error -->" + LogUtil.getExceptionString(e));
		}
		return false;
	}

	/**
	 * Unzips a file to a given location
	 *
	 * @throws Exception
	 */
	public static void unZip(String zipFile, String location) throws Exception {

		// The destination folder is created first so extraction into a new location can work.
		FileUtil.makeDirs(new File(location));
		ZipFile zFile = new ZipFile(zipFile);
		zFile.extractAll(location);
	}


	private static boolean unzip(String sourceZipFile, String destFolder) {
		try {
			unZip(sourceZipFile,destFolder);
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, "unzip file error -->" + LogUtil.getExceptionString(e));
		}
		return false;
	}
	/**
	 * @param deleteSource
	 *            whether delete source zip file after being unzipped successful;
	 *            true: delete, false: not delete
	 */
	public static boolean unzipFile(String sourceZipFile, String destFolder, boolean deleteSource) {
		// The source archive is deleted only after extraction reported success.
		boolean isZipSuccess = unzip(sourceZipFile, destFolder);

		if (!isZipSuccess) {
			return false;
		}

		if (deleteSource) {
			FileUtil.safeDeleteFile(new File(sourceZipFile));
		}
		return true;
	}
	/**
	 * @param deleteSource
	 *            whether delete source files after being zipped successful;
	 *            true: delete, false: not delete
	 */
	public static boolean zipFile(String[] sourceFilePaths, String destZipFile, boolean deleteSource) {
		// The source files are deleted only after the archive was written without an exception.
		boolean isZipSuccess = zip(sourceFilePaths,destZipFile);

		if (!isZipSuccess) {
			return false;
		}

		if (deleteSource) {
			for (String filePath : sourceFilePaths) {
				FileUtil.safeDeleteFile(new File(filePath));
			}
		}
		return true;
	}


	/**
	 * @param srcFilePath
	 *            path of video file to be zipped
	 * @param overlayPath
	 *            path of overlay file to be zipped
	 * @param destZipFile
	 *            path of dest zip file
	 * @param deleteSource
	 *            whether delete source files after being zipped successful;
	 *            true: delete, false: not delete
	 */
	public static boolean zipFunFile(String srcFilePath,String overlayPath, String destZipFile, boolean deleteSource) {
		boolean isZipSuccess = false;
		String newSrcName = "", newOverLayName = "";
		try {
			String randomName = RandomUtil.getRandomString();
			// destZipFile must contain "/". Otherwise lastIndexOf returns -1, substring throws,
			// and the method returns false.
			String destFolder = destZipFile.substring(0,destZipFile.lastIndexOf("/"));
			// Both inputs are renamed into the archive's folder with one shared random suffix. The
			// archive entries therefore come from the Video~ and Overlay~ paths, not the original
			// names.
			newSrcName = destFolder + "/Video~"+randomName;
			newOverLayName = destFolder+"/Overlay~"+randomName;
			FileUtil.renameFile(new File(srcFilePath),new File(newSrcName));
			FileUtil.renameFile(new File(overlayPath),new File(newOverLayName));
			isZipSuccess = zipFile(new String[]{newSrcName,newOverLayName},destZipFile,deleteSource);
		} catch (Exception e) {
			LogUtil.e(TAG, LogUtil.getExceptionString(e));
		}
		// Each input that was moved goes back; one that was not is skipped.
		if (!isZipSuccess) {
			FileUtil.safeRenameFile(new File(newSrcName),new File(srcFilePath));
			FileUtil.safeRenameFile(new File(newOverLayName),new File(overlayPath));
		}
		return isZipSuccess;
	}

}
