/*
 * Stand-in for the JSP server whose translated pages the debugger reads; it is not part of the
 * debugger. Run it from the folder that holds htdocs/:
 *   java -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:8000 JspServer.java [port]
 * A GET of /some/page.jsp translates htdocs/some/page.jsp into defaultTmp/htdocs/_BajieJspTemp/,
 * with a line marker before the code of each page line, compiles it with -g, loads it in a new
 * class loader and answers with its output.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

public class JspServer {

	static final File PAGES = new File("htdocs");
	static final String PACKAGE = "defaultTmp.htdocs._BajieJspTemp";
	static final File TRANSLATED = new File(PACKAGE.replace('.', '/'));
	static final File CLASSES = new File("defaultTmp/classes");
	static final String MARKER = "//__BajieSrvJspDbgLine  File";

	public static void main(String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final File page = new File(PAGES, path);
			int status = 200;
			byte[] body;
			if (!path.endsWith(".jsp") || !page.isFile()) {
				status = 404;
				body = ("No page " + path + "\n").getBytes();
			} else {
				try {
					body = run(path, translate(path, page)).getBytes();
				} catch (Exception e) {
					status = 500;
					body = (e + "\n").getBytes();
				}
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		for (Path p : Files.walk(PAGES.toPath()).filter(p -> p.toString().endsWith(".jsp")).toArray(Path[]::new)) {
			translate("/" + PAGES.toPath().relativize(p).toString().replace(File.separatorChar, '/'), p.toFile());
		}
		server.start();
		System.out.println("Serving " + PAGES.getAbsolutePath() + " on http://localhost:" + port + "/");
	}

	static String className(String path) {
		final StringBuilder name = new StringBuilder();
		for (char ch : path.toCharArray()) {
			final int at = "/-.:\\_".indexOf(ch);
			name.append(at < 0 ? String.valueOf(ch) : "_" + "sdDcS_".charAt(at) + "_");
		}
		return name.toString();
	}

	static File translate(String path, File page) throws IOException {
		final String name = className(path);
		final StringBuilder java = new StringBuilder("package " + PACKAGE + ";\n\npublic class " + name
			+ " {\n\tpublic static void service(java.io.PrintWriter out) throws Exception {\n");
		final List<String> lines = Files.readAllLines(page.toPath());
		boolean inCode = false;
		for (int n = 0; n < lines.size(); n++) {
			java.append(MARKER).append(' ').append(path).append(" at line ").append(n + 1).append('\n');
			final String line = lines.get(n);
			for (int at = 0; at >= 0;) {
				if (inCode) {
					final int end = line.indexOf("%>", at);
					java.append(end < 0 ? line.substring(at) : line.substring(at, end)).append(' ');
					at = end < 0 ? -1 : end + 2;
					inCode = end < 0;
					continue;
				}
				final int start = line.indexOf("<%", at);
				final String text = start < 0 ? line.substring(at) + "\n" : line.substring(at, start);
				if (!text.isEmpty()) {
					java.append("out.print(\"").append(text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"); ");
				}
				if (start < 0) {
					at = -1;
				} else if (line.startsWith("<%=", start)) {
					final int end = line.indexOf("%>", start);
					java.append("out.print(").append(line, start + 3, end).append("); ");
					at = end + 2;
				} else {
					at = start + 2;
					inCode = true;
				}
			}
			java.append('\n');
		}
		java.append("\t}\n}\n");
		TRANSLATED.mkdirs();
		final File source = new File(TRANSLATED, name + ".java");
		Files.write(source.toPath(), java.toString().getBytes());
		return source;
	}

	static String run(String path, File source) throws Exception {
		CLASSES.mkdirs();
		final ByteArrayOutputStream errors = new ByteArrayOutputStream();
		if (ToolProvider.getSystemJavaCompiler().run(null, errors, errors, "-g", "-d", CLASSES.getPath(), source.getPath()) != 0) {
			throw new IOException("Can't compile " + source + ":\n" + errors);
		}
		final URLClassLoader loader = new URLClassLoader(new URL[] { CLASSES.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
		final StringWriter out = new StringWriter();
		try (PrintWriter writer = new PrintWriter(out)) {
			loader.loadClass(PACKAGE + "." + className(path)).getMethod("service", PrintWriter.class).invoke(null, writer);
		}
		return out.toString();
	}
}
