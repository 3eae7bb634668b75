package com.pelvevan.commons.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvevan.commons.s3.model.LogParams;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class S3ManagerTest {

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
		assertEquals("http://b/p/f.log", S3Manager.getFilePath("f.log", params));
		assertEquals("https://b.s3.amazonaws.com/p/f.log", S3Manager.getFileAccessURL("f.log", params));
		params.setBaseURL(" ");
		assertNull(S3Manager.getFilePath("f.log", params));
		assertNull(S3Manager.getFileAccessURL("f.log", params));
	}
}
