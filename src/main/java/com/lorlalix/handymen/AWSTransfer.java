package com.lorlalix.handymen;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a picture to the S3 bucket lorlalix.handymen with S3's REST PUT Object, in the folder
 * that GlobalVariables' download links read from: "profile_picture" to profile_pictures/,
 * "job_attachment" to job_attachments/. Runs in the background; a missing file or a failed
 * upload is only logged.
 */
public class AWSTransfer {

	Context mContext;

	public AWSTransfer(Context context) {
		mContext = context;
	}

	public void uploadImage(String localPath, String name, String kind) {
		String link = kind.equals("job_attachment") ? GlobalVariables.attachmentPicDownloadLink : GlobalVariables.profilePicDownloadLink;
		UploadTask task = new UploadTask();
		task.execute(localPath, link + name);
	}

	public class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			File file = new File(params[0]);
			if (!file.exists()) {
				Log.e("AWSTransfer", "No file to upload: " + params[0]);
				return "";
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[1]).openConnection();
				conn.setRequestMethod("PUT");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "image/jpeg");
				conn.setFixedLengthStreamingMode(file.length());

				InputStream in = new FileInputStream(file);
				OutputStream out = conn.getOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();

				Log.i("AWSTransfer", params[1] + ": " + conn.getResponseCode());
				conn.disconnect();
			} catch (Exception e) {
				Log.e("AWSTransfer", "Upload failed: " + params[1], e);
			}
			return "";
		}
	}
}
