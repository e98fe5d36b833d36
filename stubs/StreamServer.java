// Stand-in for the outside stream server (a SHOUTcast-style radio server) that live stream items
// point at. Not part of the app. Start: java stubs/StreamServer.java PORT [MAX_LISTENERS] [SONG_TITLE]
// Serves an endless 440 Hz tone (WAV, 8 kHz, 8 bit mono = 64 kbps) on /stream and the stats page
// /7.html: "current,status,peak,max,unique,bitrate,song title" in the HTML body, as the app reads it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer
{
	static final int RATE = 8000;
	static final int BITRATE = RATE * 8 / 1000;

	static int maxListeners;
	static String songTitle;
	static int currentListeners;
	static int peakListeners;
	static final Set<InetAddress> uniqueListeners = new HashSet<InetAddress>();

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		maxListeners = args.length > 1 ? Integer.parseInt(args[1]) : 32;
		songTitle = args.length > 2 ? args[2] : "Stand-in tone, 440 Hz";

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/stream", StreamServer::stream);
		server.createContext("/7.html", StreamServer::stats);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Stream on http://localhost:" + port + "/stream, stats on /7.html");
	}

	/** Counts the listener while its connection is open; refuses listeners beyond the cap. */
	static void stream(HttpExchange exchange) throws IOException
	{
		synchronized(StreamServer.class)
		{
			if(currentListeners >= maxListeners)
			{
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Here icy-name carries the song title, whereas a SHOUTcast server sends the station
			// name in icy-name.
			exchange.getResponseHeaders().set("icy-name", songTitle);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			byte[] second = new byte[RATE];
			for(int i = 0; i < RATE; i++)
			{
				second[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
			}
			while(true)
			{
				// Paced at the stream's bitrate, as a live source would be.
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch(IOException | InterruptedException e)
		{
			// The listener went away.
		}
		finally
		{
			synchronized(StreamServer.class)
			{
				currentListeners--;
			}
			exchange.close();
		}
	}

	static void stats(HttpExchange exchange) throws IOException
	{
		String line;
		synchronized(StreamServer.class)
		{
			// The status field is always 1 here, whereas a SHOUTcast server reports 0 while no
			// source is connected.
			line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A WAV header whose sizes claim the largest length, since the stream never ends. */
	static byte[] wavHeader()
	{
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short)1).putShort((short)1).putInt(RATE).putInt(RATE).putShort((short)1).putShort((short)8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return(b.array());
	}
}
