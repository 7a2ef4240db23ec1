package com.mirivo.audioreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The example: sends -Dmessage through AudioOutputStream, the echoing device stand-in and
 * AudioInputStream, and prints the text read back.
 * mvn -B -q test -Dtest=LoopbackExample -Dmessage="Hello, robot"
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackExample {
	@Test
	public void sendAndReceive() throws IOException {
		byte[] message = System.getProperty("message", "Hello, robot").getBytes(StandardCharsets.UTF_8);
		new EchoDevice();
		AudioInputStream in = new AudioInputStream(1200);
		AudioOutputStream out = new AudioOutputStream(1200);
		out.write(message);
		out.flush();

		byte[] read = new byte[message.length];
		for (int i = 0; i < read.length; i++) {
			read[i] = (byte) in.read();
		}
		out.close();
		in.close();
		System.out.println(new String(read, StandardCharsets.UTF_8));
	}
}
