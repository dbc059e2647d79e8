/*
 * Small file helpers on plain java.io streams: they append a string to a text file, read a text
 * file back as a string, and read a whole file into a byte array. The two text methods log
 * failures and carry on, while readFileToBytes lets them reach the caller.
 */
package com.misarel.hei.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    private static final String SEPARATOR = File.separator;

    // 将字符串写入到文本文件中
    public static void writeFilesToCache(String writeStr, String filePath){
        File file = new File(filePath);
        try {
            // A missing file is created along with any missing parent folders; an existing file is
            // kept.
            if (!file.exists()) {
                File dir = new File(file.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file.createNewFile();
            }
            // 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                // The string is encoded with the platform's default charset and added after the
                // existing content, so writing "a" and then "b" leaves "ab".
                fos.write(writeStr.getBytes());
            }
        } catch (IOException e) {
            HeLog.e(TAG, " 读写异常 " + e.getMessage(), e);
        }
    }

    // 从文本文件中读取内容
    public static String readFilesFromCache(String filePath){
        String result = null;
        try {
            File file = new File(filePath);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                // Reads 1 KB at a time until read returns -1 at the end of the file.
                while ((length = inputStream.read(buffer)) !=-1) {
                    outputStream.write(buffer, 0, length);
                }

                // Decoding uses the platform's default charset, the same one writeFilesToCache
                // encodes with.
                result =outputStream.toString();
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            HeLog.e(TAG, " 文件不存在 " + e.getMessage(), e);
        } catch (IOException e) {
            HeLog.e(TAG, " 读写异常 " + e.getMessage(), e);
        }
        // The result is still null when the file was missing or could not be read, so callers must
        // check for null before use.
        return result;
    }

    /**
     * 读取文件为byte[]
     * @param f 读取文件对象
     * @return 文件相应的byte数组
     * @throws IOException
     */
    public static byte[] readFileToBytes(File f) throws IOException {
        // The buffer is sized from the file length at this moment. An empty file yields an empty
        // array, because a read into a zero-length buffer returns 0 rather than -1.
        byte buffer[] = new byte[(int) f.length()];
        InputStream ios = null;
        try{
            ios = new FileInputStream(f);
            if (ios.read(buffer) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            // A failure while closing is dropped so it cannot replace the result or the exception
            // from the read.
            try{
                if (ios != null) {
                    ios.close();
                }
            }
            catch (IOException e) {
            }
        }
        return buffer;
    }
}
