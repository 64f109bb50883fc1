package com.lorlalix.handymen.standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the app's FTP host: Apache FtpServer on the stand-ins' loopback address, port 21 (the port the code's
 * commons-net client uses), with the users and passwords the code names and write permission.
 * Their home is target/ftp, which holds the folders the code changes into; a test finds an
 * uploaded file with file("/www.app-host.example/profile_pictures/<name>").
 */
public class FtpStandIn {

	public static final File HOME = new File("target/ftp").getAbsoluteFile();

	static final String[][] USERS = {
		{ "FTP_USERNAME", "FTP_PASSWORD" },
		{ "YOUR_FTP_USERNAME", "YOUR_FTP_PASSWORD" },
		{ "ftp_user", "FTP_PASSWORD" },
	};

	static final String[] FOLDERS = {
		"/www.app-host.example/profile_pictures",
		"/www.app-files.example/profile_pictures",
		"/www.upload-host.example/profile_pictures",
		"/www.teamsite.example/profile_pictures",
		"/www.files.example/profile_pictures",
		"/www.uploads.example/profile_pictures",
		"/www.jobfiles.example/job_attachments",
	};

	public static FtpServer server;

	public static void start(String address) throws FtpException {
		for (String folder : FOLDERS) {
			new File(HOME, folder).mkdirs();
		}

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String[] user : USERS) {
			BaseUser account = new BaseUser();
			account.setName(user[0]);
			account.setPassword(user[1]);
			account.setHomeDirectory(HOME.getPath());
			account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			users.save(account);
		}

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(21);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	/** A stored file, by its path on the FTP server. */
	public static File file(String path) {
		return new File(HOME, path);
	}
}
