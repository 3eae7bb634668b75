package com.pelvevan.commons.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevan.commons.s3.model.FilterType;
import com.pelvevan.commons.s3.model.LogParams;
import com.pelvevan.commons.s3.model.LogType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

// Upload and download run against the S3 stand-in that stubs/services starts.
class S3ManagerTest {

	private static final String RUN = "t" + System.nanoTime();

	private static LogParams localParams() {
		LogParams params = new LogParams();
		params.setAccessKey("local");
		params.setSecretKey("local");
		params.setBucket("test-bucket");
		params.setPathPrefix("logs");
		params.setBaseURL("localhost");
		params.setEndpoint("http://127.0.0.1");
		params.setIsEnabled(true);
		return params;
	}

	private static byte[] download(String fileName, LogParams params) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		S3Manager.downloadFile(fileName, out, params);
		return out.toByteArray();
	}

	/**
	 * Sends no Authorization header, so the server answers 403 unless the object was stored with
	 * read access for all users.
	 */
	private static int anonymousStatus(String fileName) throws IOException {
		return ((HttpURLConnection) new URL("http://127.0.0.1/test-bucket/logs/" + fileName).openConnection())
				.getResponseCode();
	}

	@Test
	void logUploadAppendsAndMasks() throws IOException {
		LogParams params = localParams();
		params.setFilterType(FilterType.MASK);
		params.setRestrictedWords(List.of("password"));
		String fileName = RUN + "_BOOKING.log";
		assertTrue(S3Manager.uploadFile(fileName, "one\n", params));
		// The second upload is appended to the first rather than replacing it, and it is masked
		// the same way.
		assertTrue(S3Manager.uploadFile(fileName, "two <password>x</password>\n", params));
		assertEquals("one\ntwo <password>######</password>\n", new String(download(fileName, params)));
		// Log files are stored private, so an unsigned read is refused.
		assertEquals(403, anonymousStatus(fileName));
	}

	@Test
	void refusedLogsUploadNothing() {
		LogParams params = localParams();
		params.setEnabledLogTypes(List.of(LogType.BOOKING));
		assertFalse(S3Manager.uploadFile(RUN + "_ALL.log", "all\n", params));
		// A refused upload stores nothing, and downloading a missing key writes no bytes to the
		// stream.
		assertEquals(0, download(RUN + "_ALL.log", params).length);
		// A restricted word that is no valid pattern cannot be masked: nothing goes out unmasked.
		params.setFilterType(FilterType.MASK);
		params.setRestrictedWords(List.of("key("));
		assertFalse(S3Manager.uploadFile(RUN + "_key_BOOKING.log", "my key( abc\n", params));
		assertEquals(0, download(RUN + "_key_BOOKING.log", params).length);
	}

	@Test
	void fileUploadComesBackWhole() throws IOException {
		LogParams params = localParams();
		// The zero and 0xff bytes would not survive a pass through text, so this checks a raw
		// binary round trip.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		assertTrue(S3Manager.uploadFile(RUN + ".png", png, params));
		assertArrayEquals(png, download(RUN + ".png", params));
		// Unlike logs, this file is readable without signing.
		assertEquals(200, anonymousStatus(RUN + ".png"));
		// Uploads from an InputStream, which is stored just as the byte array is.
		assertTrue(S3Manager.uploadFile(RUN + ".txt", new ByteArrayInputStream("text".getBytes()), params));
		assertArrayEquals("text".getBytes(), download(RUN + ".txt", params));
	}

	@Test
	void gzip() throws Exception {
		byte[] data = "some log line\n".getBytes();
		assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(S3Manager.gzip(data))).readAllBytes());
	}

	@Test
	void fileUrls() {
		LogParams params = new LogParams();
		params.setIsEnabled(true);
		params.setBucket("b");
		params.setPathPrefix("p");
		params.setBaseURL("s3.amazonaws.com");
		// The file path is http, bucket first, then prefix and name; the access URL is https with
		// the bucket as a subdomain of the base URL.
		assertEquals("http://b/p/f.log", S3Manager.getFilePath("f.log", params));
		assertEquals("https://b.s3.amazonaws.com/p/f.log", S3Manager.getFileAccessURL("f.log", params));
		// A blank base URL makes both builders return null.
		params.setBaseURL(" ");
		assertNull(S3Manager.getFilePath("f.log", params));
		assertNull(S3Manager.getFileAccessURL("f.log", params));
	}
}
