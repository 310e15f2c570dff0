/*
 * Replacement for the wallpaper server and the apps server, which can't be had here. It listens
 * on this machine (loopback) and serves what its data folder holds:
 *   <data>/<category>/<stem>.jpg  the wallpapers, a sub-folder per category
 *   <data>/apps.txt               the apps list, a line per app: name<TAB>icon file<TAB>package
 *   <data>/icons/<file>           the icons that apps.txt names
 * Every wallpaper is also in each of the lists done/All_new, done/All_view and done/All_top.
 *
 *   GET /<folder>/pages/<n>   page list n of a category or list: its wall count and the ids of
 *                             its pages 3n to 3n+2, 36 walls a page
 *   GET /<folder>/page/<k>    the walls of page k, with the thumb and big URL of each
 *   GET /thumb/<type>/<name>  a thumbnail of the wall that name names
 *   GET /image/<name>         that wall's full image
 *   GET /apps.xml             the apps list; GET /icons/<file>, an icon
 * A name is a wall's stem, followed by any "-" and ".jpg".
 *
 * Run: java stubs/server/wallserver/WallServer.java <data folder> [port, 8080 by default]
 */
package wallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public class WallServer {
	static final int WALLS_PER_PAGE = 36;
	static final int PAGES_PER_LIST = 3;
	static final int THUMB_WIDTH = 160;
	static final String LISTS = "done/";
	static final List<String> LIST_NAMES = Arrays.asList("All_new", "All_view", "All_top");

	final File data;
	final HttpServer server;

	public WallServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		WallServer wallServer = new WallServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " at http://localhost:" + wallServer.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
		String rawPath = exchange.getRequestURI().getRawPath();
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		int n = parts.length;
		byte[] body = null;
		String type = "image/jpeg";
		if (n == 1 && parts[0].equals("apps.xml")) {
			body = apps(host);
			type = "text/xml";
		} else if (n == 2 && parts[0].equals("icons")) {
			body = read(new File(data, "icons/" + parts[1]));
			type = "image/png";
		} else if (n == 3 && parts[0].equals("thumb")) {
			File wall = find(parts[2]);
			body = wall == null ? null : thumbnail(wall);
		} else if (n == 2 && parts[0].equals("image")) {
			body = read(find(parts[1]));
		} else if (n >= 3 && (parts[n - 2].equals("pages") || parts[n - 2].equals("page"))) {
			String folder = String.join("/", Arrays.copyOf(parts, n - 2));
			String rawFolder = rawPath.substring(1, rawPath.lastIndexOf("/" + parts[n - 2] + "/"));
			List<File> walls = walls(folder);
			int number = Integer.parseInt(parts[n - 1]);
			if (walls != null) {
				body = parts[n - 2].equals("pages") ? pageList(walls, rawFolder, number)
						: page(walls, host, rawFolder.substring(rawFolder.lastIndexOf('/') + 1), number);
			}
			type = "text/xml";
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	// The walls of a category or of a list, by name; null when there is no such folder.
	List<File> walls(String folder) {
		File[] folders;
		if (folder.startsWith(LISTS) && LIST_NAMES.contains(folder.substring(LISTS.length()))) {
			folders = data.listFiles(File::isDirectory);
		} else if (new File(data, folder).isDirectory()) {
			folders = new File[] { new File(data, folder) };
		} else {
			return null;
		}
		List<File> walls = new ArrayList<>();
		for (File dir : folders) {
			walls.addAll(Arrays.asList(dir.listFiles((d, name) -> name.endsWith(".jpg"))));
		}
		walls.sort(Comparator.comparing(File::getName));
		return walls;
	}

	File find(String name) {
		String stem = name;
		while (stem.endsWith(".jpg")) {
			stem = stem.substring(0, stem.length() - 4);
		}
		if (stem.endsWith("-")) {
			stem = stem.substring(0, stem.length() - 1);
		}
		for (File wall : walls(LISTS + LIST_NAMES.get(0))) {
			if (wall.getName().equals(stem + ".jpg")) {
				return wall;
			}
		}
		return null;
	}

	byte[] pageList(List<File> walls, String rawFolder, int list) {
		StringBuilder xml = new StringBuilder("<pages><total>" + walls.size() + "</total>");
		for (int k = list * PAGES_PER_LIST; k < (list + 1) * PAGES_PER_LIST && k * WALLS_PER_PAGE < walls.size(); k++) {
			xml.append("<page>").append(escape(rawFolder + "/page/" + k)).append("</page>");
		}
		return xml.append("</pages>").toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] page(List<File> walls, String host, String rawList, int k) {
		StringBuilder xml = new StringBuilder("<walls>");
		for (int i = k * WALLS_PER_PAGE; i < Math.min(walls.size(), (k + 1) * WALLS_PER_PAGE); i++) {
			String name = walls.get(i).getName();
			String stem = encode(name.substring(0, name.length() - 4));
			xml.append("<wall thumb=\"").append(escape(host + "thumb/" + rawList + "/" + stem + "-.jpg"))
					.append("\" big=\"").append(escape(host + "image/" + stem + ".jpg")).append("\"/>");
		}
		return xml.append("</walls>").toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] thumbnail(File wall) throws IOException {
		BufferedImage image = ImageIO.read(wall);
		int height = Math.max(1, image.getHeight() * THUMB_WIDTH / image.getWidth());
		BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumb.createGraphics();
		graphics.drawImage(image, 0, 0, THUMB_WIDTH, height, null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	byte[] apps(String host) throws IOException {
		File list = new File(data, "apps.txt");
		if (!list.isFile()) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<apps>");
		for (String line : Files.readAllLines(list.toPath())) {
			String[] app = line.split("\t");
			if (app.length == 3) {
				xml.append("<app name=\"").append(escape(app[0])).append("\" icon=\"")
						.append(escape(host + "icons/" + encode(app[1]))).append("\" package=\"")
						.append(escape(app[2])).append("\"/>");
			}
		}
		return xml.append("</apps>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] read(File file) throws IOException {
		return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
