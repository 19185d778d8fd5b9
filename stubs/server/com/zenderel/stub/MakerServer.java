package com.zenderel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 厂家服务器（products.example / k.app.example）的替身，测试用。每次请求都从数据目录读取：
 * products.json 产品目录（服务器返回的产品数组），Product/index 按 totalNum、getNum 取其中一段；
 * version.json、recomand.json 原样回答 Version/index、app/appp；
 * frames.txt 每个资源包一行“名称 行,列”（即包里的 config.txt），没有这一行的包为 404；
 * 其它 GET：目录下有此文件就发送此文件，NAME.dat 由以上数据生成 zip（纯色占位图片、占位 mp3），
 * recomand.json 里写到的 .png/.jpg 地址发送生成的纯色图片。
 */
public class MakerServer implements HttpHandler {
	private static final String TAG = "MakerServer";
	private static final String[] TITLES = { "用途", "设计", "工艺", "包装", "证书", "养护", "规格" };
	private static final String[] FIELDS = { "use", "design", "craft", "pack", "certificate", "care", "specification" };
	/** zip 条目的固定时间，每次生成的包字节相同（断点续传需要） */
	private static final long TIME = 1398902400000L;

	private File mDir;
	private HttpServer mServer;
	private ExecutorService mExecutor;
	/** 测试用：文件发送到第 mHold 个字节时停住，直到 release()（模拟慢速网络） */
	private volatile int mHold = -1;
	private final CountDownLatch mRelease = new CountDownLatch(1);

	public static MakerServer start(File dataDir, int port) throws IOException {
		MakerServer s = new MakerServer();
		s.mDir = dataDir;
		s.mExecutor = Executors.newCachedThreadPool();
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.mServer.createContext("/", s);
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.start();
		return s;
	}

	public void hold(int bytes) {
		mHold = bytes;
	}

	public void release() {
		mRelease.countDown();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = null;
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> form = form(ex.getRequestBody());
				if (path.equals("/index.php/App/Product/index")) {
					body = products(form);
				} else if (path.equals("/index.php/App/Version/index")) {
					body = read("version.json");
				} else if (path.equals("/index.php/app/appp")) {
					body = read("recomand.json");
				}
			} else {
				body = file(path);
			}
			if (body == null) {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				sendRange(ex, body);
			}
		} catch (Exception e) {
			// 客户端提前断开等情况只记一行
			System.err.println(TAG + " - " + e);
		} finally {
			ex.close();
		}
	}

	/** 产品目录中 totalNum 起的 getNum 个产品，没有则 type 404 */
	private byte[] products(Map<String, String> form) throws IOException {
		JSONArray all = catalogue();
		int from = Integer.parseInt(form.get("totalNum"));
		int to = from + Integer.parseInt(form.get("getNum"));
		JSONArray data = new JSONArray();
		for (int i = from; i < to && i < all.size(); i++) {
			data.add(all.get(i));
		}
		JSONObject json = new JSONObject();
		json.put("type", data.isEmpty() ? 404 : 200);
		json.put("info", data.isEmpty() ? "没有更多产品" : "成功");
		json.put("data", data);
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] file(String path) throws IOException {
		byte[] body = read(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (body == null && name.endsWith(".dat")) {
			body = pack(name.substring(0, name.length() - 4));
		}
		if (body == null && (name.endsWith(".png") || name.endsWith(".jpg"))) {
			byte[] recomand = read("recomand.json");
			String text = recomand == null ? "" : new String(recomand, StandardCharsets.UTF_8);
			int at = text.indexOf(path);
			if (at >= 0) {
				body = picture(name, colour(text.substring(0, at).split("PImageURL").length - 1, 0.85f), 120, 120);// 第几个推荐
			}
		}
		return body;
	}

	/** 生成资源包：产品或子件的 config.txt、3D 图、语音，产品另有列表图、set 图和内容页 */
	private byte[] pack(String name) throws IOException {
		Properties frames = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(new File(mDir, "frames.txt")), StandardCharsets.UTF_8);
		frames.load(reader);
		reader.close();
		String xy = frames.getProperty(name);
		JSONObject item = null, parent = null;
		int number = 0;
		JSONArray all = catalogue();
		for (int i = 0; i < all.size(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.getString("name").equals(name)) {
				item = parent = p;
				number = i + 1;
			}
			if (p.get("subList") instanceof JSONArray) {
				JSONArray subs = p.getJSONArray("subList");
				for (int j = 0; j < subs.size(); j++) {
					if (subs.getJSONObject(j).getString("subName").equals(name)) {
						item = subs.getJSONObject(j);
					}
				}
			}
		}
		if (xy == null || item == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String dir = name + "/";
		put(zip, dir + "config.txt", xy.getBytes(StandardCharsets.UTF_8));
		String[] rc = xy.split(",");
		int columns = Integer.parseInt(rc[1].trim());
		for (int y = 1; y <= Integer.parseInt(rc[0].trim()); y++) {
			for (int x = 1; x <= columns; x++) {
				put(zip, dir + "3D/N" + y + (x < 10 ? "_0" : "_") + x + ".jpg", picture(".jpg", colour((y - 1) * columns + x, 0.95f), 240, 240));
			}
		}
		byte[] mp3 = "placeholder mp3".getBytes(StandardCharsets.UTF_8);
		put(zip, dir + name + ".mp3", mp3);
		if (item.getInt("isGai") == 1) {
			put(zip, dir + name + "盖.mp3", mp3);
			put(zip, dir + name + "拿掉盖.mp3", mp3);
			put(zip, dir + name + "盖上盖.mp3", mp3);
			put(zip, dir + "gai.png", picture(".png", colour(3, 0.5f), 48, 48));// 与 set 图的序号错开
			put(zip, dir + "wugai.png", picture(".png", colour(4, 0.5f), 48, 48));
		}
		if (parent != null) {
			put(zip, dir + "firstShowList4.jpg", picture(".jpg", colour(number, 0.85f), 220, 100));
			int count = 1 + (parent.get("subList") instanceof JSONArray ? parent.getJSONArray("subList").size() : 0);
			for (int n = 1; n <= count; n++) {
				put(zip, dir + "set" + n + ".png", picture(".png", colour(n, 0.5f), 48, 48));
			}
			int page = 0;
			for (int t = 0; t < TITLES.length; t++) {
				for (int n = 1; n <= parent.getInt(FIELDS[t]); n++) {
					put(zip, dir + TITLES[t] + n + ".jpg", picture(".jpg", colour(++page, 0.85f), 240, 320));
				}
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(TIME);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	/** 第 n 张图的颜色：相邻序号的色相相差约 137 度；列表里的小图标用暗色（brightness 0.5），与背后的 3D 图分开 */
	private static Color colour(int n, float brightness) {
		return Color.getHSBColor(n * 0.618f % 1, 0.6f, brightness);
	}

	/** w x h 的纯色图片，.png 或 .jpg */
	private byte[] picture(String name, Color colour, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	private JSONArray catalogue() throws IOException {
		return JSONArray.fromObject(new String(read("products.json"), StandardCharsets.UTF_8));
	}

	private byte[] read(String name) throws IOException {
		File f = new File(mDir, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(out.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	/** 支持 Range: bytes=a-b 或 a- 的回答（206 和 Content-Range） */
	private void sendRange(HttpExchange ex, byte[] body) throws IOException, InterruptedException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, body);
			return;
		}
		String[] ab = range.substring(6).split("-", -1);
		int from = Integer.parseInt(ab[0].trim());
		int to = body.length - 1;
		if (ab.length > 1 && ab[1].trim().length() > 0) {
			to = Math.min(to, Integer.parseInt(ab[1].trim()));
		}
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		byte[] part = new byte[to - from + 1];
		System.arraycopy(body, from, part, 0, part.length);
		send(ex, 206, part);
	}

	private void send(HttpExchange ex, int code, byte[] body) throws IOException, InterruptedException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		int hold = mHold > 0 && mHold < body.length && mRelease.getCount() > 0 ? mHold : 0;
		ex.getResponseBody().write(body, 0, hold);
		ex.getResponseBody().flush();
		mRelease.await(hold > 0 ? 60 : 0, TimeUnit.SECONDS);
		ex.getResponseBody().write(body, hold, body.length - hold);
	}
}
