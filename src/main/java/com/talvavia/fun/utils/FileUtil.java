/*
 * Provides file operations on absolute paths: reading a whole file into bytes, writing bytes,
 * copying, creating a file with its parents, deleting files and folders, renaming, measuring and
 * listing. Methods that declare RuntimeException report every problem by throwing one, with I/O
 * errors wrapped through LogUtil.getExceptionString; the safe* variants catch it, log under TAG
 * and return false or nothing. bytes2File and the two-argument copyFile first call createFile,
 * which builds missing parents through makeDirs, then stream the data and remove the output with
 * safeDeleteFile if anything fails. copyFile(String) picks a free timestamped .jpg name under
 * FileConfig.imageBaseUri and copies there.
 */
package com.talvavia.fun.utils;

import com.talvavia.fun.config.FileConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    private static final String TAG = "FileUtil";
    public static final int BUFFER_SIZE = 1024;
    /**
     * Shared formatter with second resolution, so names made within the same second collide;
     * copyFile(String) resolves that by adding a counter.
     */
    public static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static final String PICTURE_SUFFIX = ".jpg";

    /**
     * @return a name made of pref, "_", the formatted current date and suf
     */
    public static String getFileName(DateFormat formatter, String pref, String suf) {
        // For example pref "IMG" and suf ".png" give "IMG_", then the formatted time, then ".png";
        // suf must carry its own dot.
        return pref + "_" + formatter.format(new Date()) + suf;
    }

    /**
     * copy image file to assigned directory. will auto rename files.
     * @return path of the copied file
     */
    public static String copyFile(String srcFilePath) throws RuntimeException {
        String baseName = dateFormatter.format(new Date());
        String filename = baseName + PICTURE_SUFFIX;
        // The path is joined by plain concatenation, so imageBaseUri needs a trailing separator to
        // put the file inside that directory, and it must be absolute for the two-argument
        // copyFile to accept the result.
        String targetFilePath = FileConfig.imageBaseUri + filename;
        // If <base>.jpg is taken, tries <base>_1.jpg, then <base>_2.jpg and so on, keeping the
        // first name that does not exist yet.
        for (int i = 1; new File(targetFilePath).exists(); i++) {
            targetFilePath = FileConfig.imageBaseUri + baseName + "_" + i + PICTURE_SUFFIX;
        }
        FileUtil.copyFile(srcFilePath, targetFilePath);
        return targetFilePath;
    }


    /**
     * 根据文件名读取字节数组
     *
     * @param filePath 文件路径
     * @return 字节数组
     */
    public static byte[] getBytesFromFile(String filePath) throws RuntimeException {
        File file = new File(filePath);

        // Relative paths are rejected before any I/O; a path that exists but is a directory passes
        // both checks and fails only when opened, ending in the wrapped exception below.
        if (!file.isAbsolute()) {
            throw new RuntimeException("source file path is not a valid file path : " + filePath);
        }

        if (!file.exists()) {
            throw new RuntimeException("source file does not exists");
        }

        try {
            FileInputStream inStream = new FileInputStream(file);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] b = new byte[BUFFER_SIZE];
            int n;
            // A read may fill only part of the buffer, so only the n bytes read are appended; an
            // empty file yields an empty array.
            while ((n = inStream.read(b)) != -1) {
                outStream.write(b, 0, n);
            }

            inStream.close();
            outStream.close();

            return outStream.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(LogUtil.getExceptionString(ex));
        }

    }

    /**
     * create a file and write the input bytes.
     * if the output file already exists, it will be overwrite
     *
     * @param outputFilePath the output file path
     */
    public static File bytes2File(byte[] bytes, String outputFilePath) throws RuntimeException {
        // Null and empty arrays are refused, so an empty file read by getBytesFromFile cannot be
        // written back through this method.
        if (bytes == null) {
            throw new RuntimeException("bytes is null");
        }
        if (bytes.length == 0) {
            throw new RuntimeException("bytes is empty");
        }

        File outputFile = new File(outputFilePath);
        if (!outputFile.isAbsolute()) {
            throw new RuntimeException("output file path is not valid : " + outputFilePath);
        }

        try {
            // createFile leaves an existing file alone; the FileOutputStream then truncates it,
            // which is what makes the write an overwrite.
            createFile(outputFile);
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream stream = new BufferedOutputStream(fos);

            try {
                stream.write(bytes);
            } finally {
                // Closing the buffered stream flushes its remaining bytes into fos and closes fos
                // as well.
                stream.close();
            }

            return outputFile;
        } catch (Exception ex) {
            // The output is deleted on any failure, including a file that existed before the call
            // and has already been truncated.
            safeDeleteFile(outputFile);
            throw new RuntimeException(LogUtil.getExceptionString(ex));
        }
    }

    /**
     * 根据路径复制文件
     *
     * @param srcFilePath 源文件名
     * @param destFilePath 复制后的新文件名
     */
    public static void copyFile(String srcFilePath, String destFilePath) throws RuntimeException {
        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        // Both paths must be absolute and the source must exist; the destination's parent
        // directories are created as needed, and an existing destination is overwritten.
        if (!srcFile.isAbsolute() || !destFile.isAbsolute()) {
            throw new RuntimeException("source file or dest file is not valid , source : " + srcFilePath + " dest : " + destFilePath);
        }

        if (!srcFile.exists()) {
            throw new RuntimeException("source file does not exist");
        }

        try {
            createFile(new File(destFilePath));
            FileInputStream fis = new FileInputStream(new File(srcFilePath));//源文件
            FileOutputStream fos = new FileOutputStream(new File(destFilePath));//新文件

            byte[] buffer = new byte[BUFFER_SIZE];
            int readByte = 0;
            try {
                while ((readByte = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, readByte);
                }
            } finally {
                fis.close();
                fos.close();
            }
        } catch (Exception ex) {

            // A failed copy removes the destination so no partial file stays behind; a cleanup
            // failure is only logged, so the original error is still the one thrown.
            safeDeleteFile(new File(destFilePath));
            throw new RuntimeException(LogUtil.getExceptionString(ex));
        }
    }

    public static boolean safeCopyFile(String srcPath, String destPath) {
        try {
            copyFile(srcPath, destPath);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            return false;
        }
    }


    /**
     * 递归创建文件夹
     *
     * @param dir 目标文件夹
     */
    public static void makeDirs(File dir) throws RuntimeException {
        if (!dir.isAbsolute()) {
            throw new RuntimeException(dir.getPath() + "is not a valid directory path");
        }

        // An existing path is accepted without checking that it is a directory; only a missing one
        // is created, together with any missing ancestors.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("mkdirs failed -->" + dir.getPath());
            }
        }
    }

    /**
     * 创建文件. 并构建其父目录
     *
     * @throws RuntimeException
     */
    public static void createFile(File file) throws RuntimeException {
        if (!file.isAbsolute()) {
            throw new RuntimeException(file.getPath() + " is not a valid file path");
        }

        // An existing file is left untouched rather than truncated; if createNewFile returns false
        // because the file appeared in the meantime, that also counts as a failure.
        if (!file.exists()) {
            makeDirs(file.getParentFile());

            boolean ret;

            try {
                ret = file.createNewFile();
            } catch (Exception ex) {
                throw new RuntimeException(LogUtil.getExceptionString(ex));
            }

            if (!ret) {
                throw new RuntimeException("create file failed -->" + file.getPath());
            }
        }

    }


    /**
     * 删除文件
     */
    public static void deleteFile(File file) throws RuntimeException {
        if (!file.isAbsolute()) {
            throw new RuntimeException(file.getPath() + " is not a valid file path");
        }

        // A missing file counts as deleted; only a relative path or a failed delete throws.
        if (file.exists()) {
            if (!file.delete()) {
                throw new RuntimeException("delete file failed");
            }

        }
    }

    /**
     * Used for cleanup after failed writes and copies, so it must not throw; any failure is logged
     * with a fixed message.
     */
    public static void safeDeleteFile(File file) {
        try {
            deleteFile(file);
        } catch (Exception e) {
            LogUtil.e(TAG, "safe delete file failed");
        }
    }

    /**
     * Deletes depth first: plain files and, recursively, subfolders, then the folder itself.
     * Results of the individual deletes are ignored, so a child that cannot be removed leaves the
     * folder in place with no report; relative paths are accepted here.
     */
    public static void safeDeleteFolder(File dir) {
        if(dir.exists()) {
            try {

                File[] fileArray = dir.listFiles();
                for (File f : fileArray) {
                    if (f.isDirectory()) {
                        safeDeleteFolder(f);
                    }
                    else {
                        f.delete();
                    }
                }

                dir.delete();
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
            }
        }
    }

    /**
     * 原子性重命名文件
     *
     * @param srcFile 原始文件名
     * @param destFile 目标文件名
     */
    public static void renameFile(File srcFile, File destFile) throws RuntimeException {
        if (srcFile.isAbsolute() && destFile.isAbsolute()) {
            if (srcFile.exists()) {
                // Missing parent directories of the destination are created first; renameTo
                // reports failure by returning false, which is turned into an exception.
                makeDirs(destFile.getParentFile());
                if (!srcFile.renameTo(destFile)) {
                    throw new RuntimeException("rename file failed");
                }
            } else {
                throw new RuntimeException("srcFile does not exists");
            }
        } else {
            throw new RuntimeException("srcFile or destFile is not valid file");
        }

    }

    public static boolean safeRenameFile(File srcFile, File destFile) {
        try {
            renameFile(srcFile, destFile);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            return false;
        }
    }

    /**
     * get the byte length of a file
     * @param path the file to get
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        // No absolute-path check here; a missing file throws instead of returning 0.
        if (file.exists()) {
            return file.length();
        }
        throw new RuntimeException("file does not exists");
    }

    public interface ListFilesCallback {
        public void onGetFile(File file);
    }

    /**
     * list all of the files inside a folder
     *
     * @param folderPath the folder path
     * @param callback called once for each file found
     */
    public static void listFilesInFolder(String folderPath, ListFilesCallback callback) {
        File dir = new File(folderPath);
        // isDirectory is false both for a missing path and for a regular file, and listFiles
        // returns null when the folder cannot be read; each case throws. Only direct children,
        // directories included, reach the callback, in the order listFiles returns them.
        if (!dir.isDirectory()) {
            throw new RuntimeException(folderPath + "is not a folder");
        }

        File[] files = dir.listFiles();
        if (files == null) {
            throw new RuntimeException("can not list files :" + folderPath);
        }

        for (File f : files) {
            callback.onGetFile(f);
        }

    }

    public static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A relative path gives false even when it exists relative to the working directory, in
        // line with the absolute-path rule of the other methods.
        if (!file.isAbsolute() || !file.exists()) {
            return false;
        }
        return true;
    }

}
