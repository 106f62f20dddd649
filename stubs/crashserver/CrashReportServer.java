/*
 * Stand-in for the crash-report server that CrashHandler posts to (crash-reports.example), which can't be had here.
 * It listens on 127.0.0.1 port 80 at /crashes/submit_crashes.php, reads the multipart body as CrashHandler sends it,
 * saves each report's header (report-N.json) and dump (report-N.dump) in a folder and answers {"error":0,"message":...}.
 * Run on its own: java stubs/crashserver/CrashReportServer.java [folder]
 */
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashReportServer implements HttpHandler
{
	private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final File folder;

	private CrashReportServer(File _folder)
	{
		folder = _folder;
	}

	public static HttpServer start(File folder) throws IOException
	{
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/crashes/submit_crashes.php", new CrashReportServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		File folder = new File(args.length > 0 ? args[0] : "crash-reports");
		start(folder);
		System.out.println("Crash-report server stand-in on 127.0.0.1:80, saving to " + folder.getAbsolutePath());
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String answer;
		try
		{
			answer = save(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
		}
		catch (IOException e)
		{
			answer = reply(3, "Could not save the report: " + e.getMessage());
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private synchronized String save(String contentType, byte[] body) throws IOException
	{
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!boundary.find())
			return reply(1, "No multipart boundary");

		// ISO-8859-1 keeps one char a byte, so the dump's bytes come back unchanged
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String header = null;
		String dump = null;
		for (String part : text.split(Pattern.quote("\r\n--" + boundary.group(1))))
		{
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			Matcher name = NAME.matcher(part.substring(0, end));
			if (!name.find())
				continue;
			if (name.group(1).equals("header"))
				header = part.substring(end + 4);
			else if (name.group(1).equals("crashdump"))
				dump = part.substring(end + 4);
		}

		if (header == null || header.trim().isEmpty())
			return reply(1, "No header part in the report");
		if (dump == null || dump.isEmpty())
			return reply(2, "No crash dump in the report");

		int number = 1;
		while (new File(folder, "report-" + number + ".json").exists())
			number++;
		Files.write(new File(folder, "report-" + number + ".json").toPath(), header.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(folder, "report-" + number + ".dump").toPath(), dump.getBytes(StandardCharsets.ISO_8859_1));
		return reply(0, "Report " + number + " received (" + dump.length() + " bytes)");
	}

	private static String reply(int error, String message)
	{
		return "{\"error\":" + error + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}
}
