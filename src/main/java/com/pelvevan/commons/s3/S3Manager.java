/*
 * Reads and writes objects in an S3 bucket under a key made of the path prefix, a slash and the
 * file name. The String upload filters the text with S3CommonUtils. Then updateFile downloads any
 * existing object, appends the new bytes and writes the whole object back through the byte-array
 * upload, treating a missing object as empty. Most methods log failures and return false instead
 * of throwing. getFilePath and getFileAccessURL only build address strings.
 */
package com.pelvevan.commons.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.pelvevan.commons.s3.model.S3BaseParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Manager {
	private static final Logger log = LoggerFactory.getLogger(S3Manager.class);

	
	public static AmazonS3 getS3Client(S3BaseParams params) {
		AmazonS3Client client;
		// The keys are used only when both are present; otherwise the client uses the SDK's
		// default credential lookup. A new client is built on every call.
		if (Objects.nonNull(params.getAccessKey()) && Objects.nonNull(params.getSecretKey())) {
			client = new AmazonS3Client(
					new BasicAWSCredentials(params.getAccessKey(), params.getSecretKey()));
		} else {
			client = new AmazonS3Client();
		}
		if (StringUtils.isNotBlank(params.getEndpoint())) {
			client.setEndpoint(params.getEndpoint());
		}
		return client;
	}
	
	public static boolean uploadFile(String fileName, String data, S3BaseParams params) {
		try {
		    if (Objects.nonNull(params) && S3CommonUtils.isUploadEnabled(params, fileName)) {
			    data = S3CommonUtils.filterContent(data, params);
			    // This path appends to any existing object rather than replacing it, since
			    // updateFile merges before uploading.
			    return updateFile(fileName, data.getBytes(), params);
			} else {
				log.debug("Upload not enabled for File {} and Base Params {}", fileName, params);
			}
		} catch (Exception e) {
			log.error("Unable to upload logs in {}", fileName, e);
		}
		return false;
	}

	public static boolean uploadFile(String fileName, byte[] data, S3BaseParams params) {
		try {
			AmazonS3 s3Client = getS3Client(params);
			ObjectMetadata metadata = new ObjectMetadata();
			// A leading slash is dropped so the key gets no double slash after the prefix:
			// "/a.log" under prefix "logs" becomes "logs/a.log".
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			String mimeType = getMIMEType(fileName);
			log.debug("S3 uploading fileName: '" + fileName + "' in bucketName: " + params.getBucket() + ", mimeType: "
					+ mimeType);
			metadata.setContentLength(data.length);
			if (StringUtils.isNotBlank(mimeType)) {
				metadata.setContentType(mimeType);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			String fileLocation = StringUtils.join(params.getPathPrefix(), "/", fileName);
			String fileBucket = params.getBucket();
			PutObjectRequest poRequest = new PutObjectRequest(fileBucket, fileLocation, bais, metadata);
			AccessControlList acl = poRequest.getAccessControlList();
			if (Objects.isNull(acl)) {
				acl = new AccessControlList();
			}
			// Every non-log file is granted public read; log files keep the request's ACL without
			// that grant.
			if (!S3CommonUtils.isLogFile(fileName)) {
				acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
			}
			poRequest.setAccessControlList(acl);
			PutObjectResult poResult = s3Client.putObject(poRequest);
			if (Objects.isNull(poResult)) {
				return false;
			}
			log.debug("Got S3 response back: " + poResult.getETag());
			return true;
		} catch (Exception ase) {
			log.error("Unable to upload file {}", fileName, ase);
		}
		return false;
	}

	public static boolean uploadFile(String fileName, InputStream stream, S3BaseParams params) {
		byte[] data = null;
		try {
			data = IOUtils.toByteArray(stream);
		} catch (Exception e) {
			log.error("Unable to upload file " + fileName, e);
		}
		// If reading fails, data stays null and the byte-array upload fails inside its own try, so
		// the result is false.
		return uploadFile(fileName, data, params);
	}

	public static void downloadFile(String fileName, OutputStream outStream, S3BaseParams params) {
		try {
			String fileLocation = StringUtils.join(params.getPathPrefix(), "/", fileName);
			log.debug("Downloading fileName " + fileLocation);
			InputStream in = new BufferedInputStream(
					getS3Client(params).getObject(params.getBucket(), fileLocation).getObjectContent());
			OutputStream out = new BufferedOutputStream(outStream);
			int i;

			// Copies byte by byte; the buffered wrappers keep this from reaching the underlying
			// streams one byte at a time.
			while ((i = in.read()) != -1) {
				out.write(i);
			}
			in.close();
			// Closing the buffered wrapper flushes it and also closes outStream; a
			// ByteArrayOutputStream can still be read after close.
			out.close();
		} catch (Exception e) {
			// Only a file that is not there yet reads as empty; any other failure must not pass as no content.
			if (!(e instanceof AmazonS3Exception && ((AmazonS3Exception) e).getStatusCode() == 404)) {
				throw new IllegalStateException("Unable to download file " + fileName, e);
			}
			// A missing non-log file is logged, while a missing log file is silent; either way
			// nothing is written.
			if (!S3CommonUtils.isLogFile(fileName)) {
				log.error("Unable to do download file", e);
			}
		}
	}

	// Appends the data to the existing file content, if any, and uploads the result.
	public static boolean updateFile(String fileName, byte[] data, S3BaseParams params) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			downloadFile(fileName, output, params);
			// An empty download, from a 404 or an empty object, means the new data is uploaded
			// alone. Otherwise 10 existing bytes plus 4 new give 14, with the old bytes first.
			if (output.size() > 0) {
				byte[] existingData = output.toByteArray();
				byte[] finalData = new byte[existingData.length + data.length];
				System.arraycopy(existingData, 0, finalData, 0, existingData.length);
				System.arraycopy(data, 0, finalData, existingData.length, data.length);
				data = finalData;
			}
			return uploadFile(fileName, data, params);
		} catch (Exception e) {
			// A download failure other than a 404 arrives here as IllegalStateException and
			// becomes false.
			log.error("Unable to update file {}", fileName, e);
		}		
		return false;
	}

	public static String getFilePath(String fileName, S3BaseParams params) {
		if (S3CommonUtils.hasAllParams(params)) {
			// Both address builders return null unless hasAllParams holds; this form puts the
			// bucket first in the path.
			return StringUtils.join("http://", params.getBucket(), "/", params.getPathPrefix(), "/", fileName);
		}
		return null;
	}

	public static String getFileAccessURL(String fileName, S3BaseParams params) {
		if (S3CommonUtils.hasAllParams(params)) {
			return StringUtils.join("https://", params.getBucket(), ".", params.getBaseURL(), "/",
					params.getPathPrefix(), "/", fileName);
		}
		return null;
	}

	public static byte[] gzip(byte[] bytes) throws IOException {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			OutputStream gzippedOut = new GZIPOutputStream(bytesOut);
			gzippedOut.write(bytes);
			// close must come before toByteArray, since it writes the remaining compressed data
			// and the gzip trailer.
			gzippedOut.close();
			return bytesOut.toByteArray();
		} catch (Exception e) {
			log.error("Unable to compress byte array", e);
			throw e;
		}
	}

	private static String getMIMEType(String fileName) {
		// Only the text from the last dot counts, ignoring case: "photo.JPG" gives image/jpeg and
		// "a.tar.gz" gives application/octet-stream. A name with no dot gives null, so no content
		// type is set.
		int lastIndex = StringUtils.lastIndexOf(fileName, ".");
		if (lastIndex > -1) {
			String extension = fileName.substring(lastIndex);
			if (".jpeg".equalsIgnoreCase(extension) || ".jpg".equalsIgnoreCase(extension))
				return "image/jpeg";
			else if (".gif".equalsIgnoreCase(extension))
				return "image/gif";
			else if (".png".equalsIgnoreCase(extension))
				return "image/png";
			else if (".bmp".equalsIgnoreCase(extension))
				return "image/bmp";
			else if (".tiff".equalsIgnoreCase(extension))
				return "image/tiff";
			else if (".log".equalsIgnoreCase(extension))
				return "text/plain";
			return "application/octet-stream";
		}
		return null;
	}
}
