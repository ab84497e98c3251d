/*
 * Copies streams and reads or writes whole text files in the app's private storage. The copy
 * helpers read until end of stream and leave both streams open; readFile and writeFile own their
 * streams and close them in finally, swallowing close errors.
 */
package com.privoza.client.util;

import android.content.Context;

import com.privoza.client.TxpApp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	public static int copyStream(InputStream is, OutputStream os) throws IOException {
		final long count = copyStreamLong(is, os);
		// A copy of more than Integer.MAX_VALUE bytes reports -1 rather than a wrapped negative
		// count; the data is still copied in full.
		return count > Integer.MAX_VALUE ? -1 : (int) count;
	}

	public static long copyStreamLong(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4 * 1024];
		return copyStreamWithBuffer(is, os, buffer);
	}

	public static long copyStreamWithBuffer(InputStream is, OutputStream os, byte[] buffer) throws IOException {
		int count;
		long total = 0;
		while(-1 != (count = is.read(buffer))){
			os.write(buffer,0,count);
			total += count;
		}
		return total;
	}

	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The returned count is ignored; the buffer holds every byte read.
		IoUtils.copyStream(is, bos);
		return bos.toByteArray();
	}

    public static void closeQuietly(Closeable c){
        if(null != c){
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public static String readFile(String fileName) throws IOException {
        Context context = TxpApp.instance;
        FileInputStream fis = context.openFileInput(fileName);
        try{
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent;
            // bytes are decoded as UTF-8.
            return new String(readAllBytes(fis), "utf-8");
        } finally {
            closeQuietly(fis);
        }
    }

    public static void writeFile(String fileName, String content) throws IOException {
        Context context = TxpApp.instance;
        // MODE_PRIVATE replaces any existing content of the file.
        OutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try{
            fos.write(content.getBytes("utf-8"));
            fos.flush();
        } finally {
            closeQuietly(fos);
        }
    }
}
