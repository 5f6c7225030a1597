package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.rules.ExternalResource;

import wsmobservice.WsMobServiceStandIn;

/** The dictation server's stand-in on a free loopback port around each test, with its uploads in a new folder. */
public class WsServer extends ExternalResource {
	public static final File DATA = new File("stubs/wsmobservice/wsmobservice-data.txt");
	private WsMobServiceStandIn server;
	private File data = DATA;
	private int port = 0;
	private File uploads;

	@Override
	protected void before() throws IOException {
		uploads = Files.createTempDirectory("uploads").toFile();
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	/** Goes on again, on the same port and uploads. */
	public void start() throws IOException {
		server = WsMobServiceStandIn.start(port, data, uploads);
		port = server.getPort();
	}

	public void stop() {
		server.stop();
	}

	/** Goes on again with its data file changed (each pair: from, to), a second later: its rows' update time. */
	public void change(String... fromTo) throws IOException {
		String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < fromTo.length; i += 2) {
			assertTrue(text.contains(fromTo[i]));
			text = text.replace(fromTo[i], fromTo[i + 1]);
		}
		data = File.createTempFile("wsmobservice-data", ".txt");
		Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
		stop();
		WsHost.sleep(1000);
		start();
	}

	public String getUrl() {
		return server.getUrl();
	}

	public List<Properties> getJobs() {
		return server.getJobs();
	}

	public File getUploadDir() {
		return uploads;
	}
}
