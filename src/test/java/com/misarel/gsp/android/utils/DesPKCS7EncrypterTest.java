/*
 * Encrypts and decrypts 1000 bytes with DesPKCS7Encrypter, given the same 8-byte array for both
 * arguments, and checks that every byte comes back. The plaintext is read from a stream that
 * returns at most 3 bytes per read, so a short read must not end the input early.
 */
package com.misarel.gsp.android.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

public class DesPKCS7EncrypterTest {

    @Test
    public void longDataArrivingInShortReadsComesBackWhole() throws Exception {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 1);
        byte[] key = "8bytekey".getBytes("UTF-8");
        DesPKCS7Encrypter des = new DesPKCS7Encrypter(key, key);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        des.encrypt(new FilterInputStream(new ByteArrayInputStream(data)) { // a network stream: at most 3 bytes a read
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 3 splits the 1000 bytes into 334 reads, the last of them 1 byte.
                return super.read(b, off, Math.min(len, 3));
            }
        }, encrypted);
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        des.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
        assertArrayEquals(data, decrypted.toByteArray());
    }
}
