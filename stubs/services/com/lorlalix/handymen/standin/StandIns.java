package com.lorlalix.handymen.standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in services on this machine only: one JDK HttpServer on a loopback address
 * serves the Handymen web service (/Handymen/HandyMenWebService.asmx), the picture storage that
 * stands in for the S3 bucket (/lorlalix.handymen/) and the Graph picture (/<id>/picture). Then it
 * sets handymen.host to "<address>:<port>", which points the app here; so tests and the start
 * command call start() first thing, before any app class loads. A second call does nothing.
 */
public class StandIns {

	public static HttpServer server;
	public static HandyMenWebService service;
	public static Pictures pictures;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			// The loopback address and port of a handymen.host that the run already set (the pom sets it
			// for the tests), else 127.0.0.1 and a free port.
			String given = System.getProperty("handymen.host", "127.0.0.1:0");
			String address = given.substring(0, given.indexOf(':'));
			int port = Integer.parseInt(given.substring(given.indexOf(':') + 1));
			final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
			String host = address + ":" + http.getAddress().getPort();
			service = new HandyMenWebService("http://" + host + "/lorlalix.handymen/");
			pictures = new Pictures();
			http.createContext("/Handymen/HandyMenWebService.asmx", new SoapEndpoint(service));
			http.createContext("/lorlalix.handymen/", pictures);
			http.createContext("/", pictures);

			ParseStandIn.start(http);
			FtpStandIn.start(address);

			http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable task) {
					Thread thread = new Thread(task, "stand-in");
					thread.setDaemon(true);
					return thread;
				}
			}));
			// Started from a daemon thread, the server's own threads are daemons: they end with the run.
			Thread starter = new Thread(new Runnable() {
				@Override
				public void run() {
					http.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = http;
			System.setProperty("handymen.host", host);
		} catch (Exception e) {
			throw new IllegalStateException("The stand-in services did not start", e);
		}
	}
}
