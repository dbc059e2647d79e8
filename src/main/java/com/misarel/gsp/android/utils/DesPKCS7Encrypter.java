/*
 * Encrypts and decrypts streams with DES in CBC mode. Padding is added and removed by hand in a
 * PKCS7 style, because both ciphers are created with NoPadding. The constructors lead through the
 * init overloads to one SecretKey and IV, which set up a paired encrypt cipher and decrypt cipher.
 * encrypt writes whole blocks and pads the final one. decrypt reads one block at a time, looks one
 * byte ahead to spot the final block, and strips its padding when that padding is consistent.
 */
package com.misarel.gsp.android.utils;

import com.misarel.hei.android.utils.HeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Des加密,解密
 *
 */
public class DesPKCS7Encrypter {
    private static String TAG = DesPKCS7Encrypter.class.getName();
    /**
     * Both ciphers are built once per instance with the same key and IV and are used by every
     * encrypt and decrypt call on it.
     */
    Cipher ecipher;
    Cipher dcipher;

    /**
     * DESKeySpec needs at least 8 key bytes. The IV must match the 8-byte DES block, or cipher
     * init throws.
     */
    DesPKCS7Encrypter(byte[] key, byte[] iv)
            throws Exception {
        init(key, iv);
    }

    DesPKCS7Encrypter(DESKeySpec key, IvParameterSpec iv)
            throws Exception {
        init(key, iv);
    }

    private void init(byte[] key, byte[] iv)
            throws Exception {
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        init(secretKey, ivSpec);
    }

    private void init(DESKeySpec key, IvParameterSpec iv)
            throws Exception {
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(key);
        init(secretKey, iv);
    }

    private void init(SecretKey key, IvParameterSpec iv)
            throws Exception {
        // With NoPadding the cipher takes only whole blocks, which is why encrypt pads every input
        // to a multiple of the block size.
        ecipher = Cipher.getInstance("DES/CBC/NoPadding");
        dcipher = Cipher.getInstance("DES/CBC/NoPadding");
        // CBC requires an initialization vector
        ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
        dcipher.init(Cipher.DECRYPT_MODE, key, iv);
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException {
        try {
            // Bytes written to out will be encrypted
            out = new CipherOutputStream(out, ecipher);

            // Read in the cleartext bytes and write to out to encrypt
            int numRead = 0;
            int n = 0;
            int blockSize = ecipher.getBlockSize();
            byte[] data = new byte[blockSize];
            boolean flush = false;//已经到流末尾
            while (!flush) {//读取当前块大小字节
                numRead = in.read(data);
                // A short read is not the end of the stream: the block is filled until it is full or the stream ends.
                while (numRead >= 0 && numRead < data.length) {
                    int more = in.read(data, numRead, data.length - numRead);
                    if (more == -1) {
                        break;
                    }
                    numRead += more;
                }
                // Worked example with an 8-byte block: 13 input bytes give one full block, then a
                // 5-byte block padded with three bytes of value 3. With 16 input bytes, the third
                // read returns -1, so a whole extra block of eight bytes of value 8 is written.
                // Empty input gives one such block. Output always carries at least one padding
                // byte.
                if (numRead == -1 || numRead < data.length) {
                    flush = true;
                    n = numRead == -1 ? 0 : numRead;//从有效数据之后开始填充
                    byte c = (byte) (data.length - n);
                    for (; n < data.length; n++) {
                        data[n] = c;
                    }
                }
                out.write(data);
            }
            // Closing the CipherOutputStream finishes the cipher and also closes the caller's
            // stream.
            out.close();
        } catch (IOException e) {
            HeLog.e(TAG, "Exception e in encrypt=", e);
            throw e;
        }
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException {
        try {
            // Bytes read from in will be decrypted
            in = new PushbackInputStream(new CipherInputStream(in, dcipher));
            int readByteCount = 0;
            byte[] waitDecPart = new byte[dcipher.getBlockSize()];
            while ((readByteCount = in.read(waitDecPart)) >= 0) {
                // A block is the last one only when no byte follows it.
                int next = in.read();
                if (next != -1) {//非文件最后一个块
                    ((PushbackInputStream) in).unread(next);
                    out.write(waitDecPart, 0, readByteCount);//刷写到out中
                } else {
                    //处理最后一个块
                    byte padByte = waitDecPart[waitDecPart.length - 1];
                    // Example: a last block ending in 3,3,3 starts the check at index 5 and
                    // reaches 8, so 5 bytes are written. A pad byte of 0 starts at 8 and writes
                    // all 8 bytes. A pad byte above 8, or a negative one, fails the range test,
                    // and the whole block is written unstripped.
                    int startCheckPaddingIndex = waitDecPart.length - padByte;
                    //填充字节全部一致时索引会走到块末尾
                    for (; startCheckPaddingIndex >= 0 && startCheckPaddingIndex < waitDecPart.length && waitDecPart[startCheckPaddingIndex] == padByte; startCheckPaddingIndex++) {
                    }
                    if (startCheckPaddingIndex == waitDecPart.length) {//填充正确
                        out.write(waitDecPart, 0, waitDecPart.length - padByte);
                    } else {
                        out.write(waitDecPart);
                    }
                }
            }
            // Closes the caller's output stream.
            out.close();
        } catch (IOException e) {
            HeLog.e(TAG, "Exception e in encrypt=", e);
            throw e;
        }
    }

}
