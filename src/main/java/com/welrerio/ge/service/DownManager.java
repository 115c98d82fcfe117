/*
 * Streams a URL's body into a file in the bean's directory, chunk by chunk. After each chunk it
 * updates the bean's size and percentage and reports to the listener the bytes so far and the
 * average speed since the start.
 */
package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.util.MMYLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownManager {
	public interface DownListener {
		void download(long hasDown, DownBean downBean, long down_speed);
	}

	DownListener listener;

	void downFile(DownBean bean, String name) {
		try {
			URLConnection conn = new URL(bean.url).openConnection();
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(new File(bean.path, name))) {
				// Taken from Content-Length, which is -1 when the length is unknown; progress then
				// stays 0.
				bean.size = conn.getContentLengthLong();
				byte[] buffer = new byte[8192];
				long hasDown = 0;
				long start = System.currentTimeMillis();
				int n;
				// The interrupt check lets a cancelled task stop between reads, and
				// try-with-resources then closes the partial file.
				while (!Thread.currentThread().isInterrupted() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					hasDown += n;
					// For example, 1024 of 2048 bytes gives 50.
					bean.progress = bean.size > 0 ? hasDown * 100 / bean.size : 0;
					// The 1 ms floor avoids dividing by zero; 8192 bytes after 4 ms reports
					// 2048000 bytes per second.
					long time = Math.max(System.currentTimeMillis() - start, 1);
					listener.download(hasDown, bean, hasDown * 1000 / time);
				}
			}
		} catch (IOException e) {
			// Any I/O failure, including a bad URL or an unopenable file, is logged with this
			// class as the tag and ends the download.
			MMYLog.e(getClass().toString(), e);
		}
	}
}
