/*
 * Compresses and decompresses whole byte arrays in gzip format in memory. Each method pumps its
 * input through a 4096-byte buffer into a ByteArrayOutputStream and returns that buffer's bytes.
 * Neither keeps state, so decompress restores any array that compress produced. Every stream is
 * closed in a finally block and close errors are swallowed, so only failures while reading or
 * writing reach the caller as IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip压缩/解压/缩工具类
 *
 */
public abstract class GzipUtils {

    /**
   	 * Gzip压缩
   	 * @param data 需要压缩的数据
   	 * @return 压缩后的数据
   	 * @throws IOException 压缩异常出错
   	 */
	public static byte[] compress(byte[] data) throws IOException {
		byte[] b = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		GZIPOutputStream gzip = null;
		try {
			bis = new ByteArrayInputStream(data);
			bos = new ByteArrayOutputStream();
			gzip = new GZIPOutputStream(bos);

			byte[] buf = new byte[4096];
			int len;

			while ((len = bis.read(buf)) != -1) {
				gzip.write(buf, 0, len);
			}
			gzip.flush();
			// finish writes the gzip trailer into bos. Taking the bytes before this step would
			// give a truncated stream that decompress cannot read back.
			gzip.finish();// 注意需要添加
			b = bos.toByteArray();
		} finally {
			try {
				bis.close();
			} catch (Exception ex) {
			}
			try {
				bos.close();
			} catch (Exception ex) {
			}
			try {
				gzip.close();
			} catch (Exception ex) {
			}
		}
		return b;
	}

	/**
   	 * Gzip解压
   	 * @param data 压缩的数据
   	 * @return 解压后的数据
   	 * @throws IOException 解压异常出错
   	 */
	public static byte[] decompress(byte[] data) throws IOException {
		byte[] b = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		GZIPInputStream gzip = null;
		try {
			bis = new ByteArrayInputStream(data);
			// The GZIPInputStream constructor reads the gzip header at once, so input that is not
			// gzip fails here with an IOException.
			gzip = new GZIPInputStream(bis);
			byte[] buf = new byte[4096];
			bos = new ByteArrayOutputStream();
			int len;

			while ((len = gzip.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, len);
			}

			bos.flush();
			b = bos.toByteArray();
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
			}
			try {
				gzip.close();
			} catch (Exception ex) {
			}
			try {
				bis.close();
			} catch (Exception ex) {
			}
		}
		return b;
	}
}
