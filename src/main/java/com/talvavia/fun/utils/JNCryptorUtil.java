/*
 * Encrypts and decrypts whole files, and encrypts password strings, with AES-256 through
 * JNCryptor, deriving keys from fixed password strings. File methods read the complete file into
 * memory with FileUtil.getBytesFromFile, transform it and write the result with
 * FileUtil.bytes2File. The private primitives return null instead of throwing, so a failed
 * transform surfaces when bytes2File rejects the null array. encryptUrl and decryptUrl return
 * their argument unchanged.
 */
package com.talvavia.fun.utils;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;

import java.io.File;

public class JNCryptorUtil {
    private static final String TAG = "JNCryptorUtil";

    /**
     * Files and password strings use different keys, so data encrypted with one cannot be
     * decrypted with the other.
     */
    private static final String password = "YOUR_FILE_PASSWORD";
    private static final String password_PWD = "YOUR_PWD_PASSWORD";

    private static byte[] jncEncode(byte[] bytes) {
        byte[] encryptedData = null;
        try {
            JNCryptor cryptor = new AES256JNCryptor();
            // The key is derived from the password and this iteration count, so jncDecode must use
            // the same count for files written here to decrypt.
            cryptor.setPBKDFIterations(5);
            encryptedData = cryptor.encryptData(bytes, password.toCharArray());
        } catch (Exception ex) {
            LogUtil.e(TAG, LogUtil.getExceptionString(ex));
        } catch (OutOfMemoryError e) {
            System.gc();
            ToastHelper.debugShow("encode out of memory");
            LogUtil.e(TAG, "OOM");
        }
        return encryptedData;
    }

    private static byte[] jncDecode(byte[] encryptedData) {
        byte[] data = null;
        try {
            JNCryptor cryptor = new AES256JNCryptor();
            cryptor.setPBKDFIterations(5);
            data = cryptor.decryptData(encryptedData, password.toCharArray());
        } catch (Exception ex) {
            LogUtil.w(TAG, LogUtil.getExceptionString(ex));
        } catch (OutOfMemoryError e) {
            System.gc();
            ToastHelper.debugShow("decode out of memory");
            LogUtil.w(TAG, "OOM");
        }
        return data;
    }

    private static byte[] jncEncodePwd (byte[] bytes) {
        byte[] encryptedData = null;
        try {
            JNCryptor cryptor = new AES256JNCryptor();
            cryptor.setPBKDFIterations(5);
            encryptedData = cryptor.encryptData(bytes, password_PWD.toCharArray());
        } catch (Exception ex) {
            LogUtil.e(TAG, LogUtil.getExceptionString(ex));
        } catch (OutOfMemoryError e) {
            System.gc();
            ToastHelper.debugShow("encode out of memory");
            LogUtil.e(TAG, "OOM");
        }
        return encryptedData;
    }

    public static String encryptPwdString(String s)  {

        // An empty string is returned as is, without encryption.
        if (s.length() == 0) {
            return s;
        }

        String key = "";
        try {
            byte[] inputBytes = s.getBytes("utf-8");

            byte[] jncEncodeBytes = jncEncodePwd(inputBytes);
            // Base64.DEFAULT wraps lines, so long results contain newline characters.
            byte[] base64Bytes = Base64.encode(jncEncodeBytes, Base64.DEFAULT);
            key = new String(base64Bytes,"ascii");

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // Any failure yields an empty string, the same value an empty input produces.
        return key;
    }


    public static boolean decryptFile(String desPath, String destPath, boolean delete) {
        try {
            decryptFile(desPath,destPath);
            // The source is deleted only after decryption and writing have succeeded; a failed
            // delete is merely logged.
            if (delete) {
                FileUtil.safeDeleteFile(new File(desPath));
            }

            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            return false;
        }
    }

    public static void decryptFile(String desPath, String destPath) throws Exception {
        // 读取desPath中的原始文件
        byte[] encryptedBytes = FileUtil.getBytesFromFile(desPath);

        // 解密
        byte[] bb = jncDecode(encryptedBytes);

        // 重新写入文件
        FileUtil.bytes2File(bb, destPath);
    }

    /**
     * 加密文件
     */
    public static boolean encryptFile(String desPath, String destPath, boolean delete) {
        try {
            byte[] bytes = FileUtil.getBytesFromFile(desPath);
            byte[] encodeBytes = jncEncode(bytes);
            FileUtil.bytes2File(encodeBytes,destPath);
            if (delete) {
                FileUtil.safeDeleteFile(new File(desPath));
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        }
    }

    public static String encryptUrl(String url) {
        return url;
    }

    public static String decryptUrl(String encryptedUrl) {
        return encryptedUrl;
    }
}
