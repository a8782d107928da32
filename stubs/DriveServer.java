/*
 * Stand-in for the cloud drive API (the default address in SynchronizationClient) that
 * roaming/SynchronizationClient calls. It serves a folder of this machine as the user's drive:
 * "me/skydrive" is the folder itself, ids name the files and folders under it. Listings are JSON
 * ({"data":[{"id","name","type","updated_time"}]}), file content goes both ways raw-deflated, a
 * created file holds the body sent (one space), a created folder is made on disk. Every call
 * needs an access token that SignInServer issued; it runs on SignInServer's address (getApiUrl()).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DriveServer implements HttpHandler
{
	private static final String ROOT_ID = "me/skydrive";
	private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final SignInServer signIn;
	private final File root;

	public DriveServer(SignInServer signIn, File root)
	{
		this.signIn = signIn;
		this.root = root;
		signIn.server.createContext("/v5.0/", this);
		// longer than SignInServer's "/v5.0/me", so the drive root's calls come here
		signIn.server.createContext("/v5.0/" + ROOT_ID, this);
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getRawPath().substring("/v5.0/".length());
		String token = SignInServer.parse(ex.getRequestURI().getRawQuery()).get("access_token");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (token == null && auth != null && auth.startsWith("Bearer "))
		{
			token = auth.substring(7);
		}
		if (signIn.userOf(token) == null)
		{
			System.out.println("drive: " + path + " refused, token not valid");
			error(ex, 401, "request_token_invalid", "The access token isn't valid.");
			return;
		}
		String method = ex.getRequestMethod();
		System.out.println("drive: " + method + " " + path);
		byte[] body = SignInServer.readAll(ex.getRequestBody());
		if ("GET".equals(method) && path.endsWith("/files"))
		{
			File dir = fileOf(path.substring(0, path.length() - 6));
			if (dir == null || !dir.isDirectory())
			{
				notFound(ex, path);
				return;
			}
			StringBuilder json = new StringBuilder("{\"data\":[");
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				json.append(i == 0 ? "" : ",").append(item(children[i]));
			}
			SignInServer.reply(ex, 200, "application/json", json.append("]}").toString());
		}
		else if ("GET".equals(method) && path.endsWith("/content"))
		{
			File file = fileOf(path.substring(0, path.length() - 8));
			if (file == null || !file.isFile())
			{
				notFound(ex, path);
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			deflater.write(Files.readAllBytes(file.toPath()));
			deflater.close();
			SignInServer.reply(ex, 200, "application/octet-stream", out.toByteArray());
		}
		else if ("PUT".equals(method) && path.endsWith("/contents"))
		{
			File file = fileOf(path.substring(0, path.length() - 9));
			if (file == null || !file.isFile())
			{
				notFound(ex, path);
				return;
			}
			byte[] content = SignInServer.readAll(new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(true)));
			Files.write(file.toPath(), content);
			SignInServer.reply(ex, 200, "application/json", item(file));
		}
		else if ("PUT".equals(method) && path.contains("/files/"))
		{
			int at = path.lastIndexOf("/files/");
			File dir = fileOf(path.substring(0, at));
			if (dir == null || !dir.isDirectory())
			{
				notFound(ex, path);
				return;
			}
			File file = new File(dir, URLDecoder.decode(path.substring(at + 7), "UTF-8"));
			Files.write(file.toPath(), body);
			SignInServer.reply(ex, 201, "application/json", item(file));
		}
		else if ("POST".equals(method))
		{
			File dir = fileOf(path);
			Matcher m = NAME.matcher(new String(body, StandardCharsets.UTF_8));
			if (dir == null || !dir.isDirectory() || !m.find())
			{
				error(ex, 400, "request_body_invalid", "The request entity body isn't valid.");
				return;
			}
			File folder = new File(dir, m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
			if (!folder.mkdir())
			{
				error(ex, 400, "resource_already_exists", "The resource couldn't be created because a resource named '" + folder.getName() + "' already exists.");
				return;
			}
			SignInServer.reply(ex, 201, "application/json", item(folder));
		}
		else
		{
			error(ex, 400, "request_url_invalid", "The URL contains the path '" + path + "', which isn't supported.");
		}
	}

	/** Ids are "folder." or "file." followed by the path under the root, base64url-encoded. */
	private String idOf(File file)
	{
		String rel = root.toURI().relativize(file.toURI()).getPath();
		return (file.isDirectory() ? "folder." : "file.") + Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
	}

	private File fileOf(String id)
	{
		if (ROOT_ID.equals(id))
		{
			return root;
		}
		int dot = id.indexOf('.');
		try
		{
			return dot < 0 ? null : new File(root, new String(Base64.getUrlDecoder().decode(id.substring(dot + 1)), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private String item(File file)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "{\"id\":\"" + idOf(file) + "\",\"name\":" + quote(file.getName()) + ",\"type\":\""
				+ (file.isDirectory() ? "folder" : "file") + "\",\"updated_time\":\"" + format.format(new Date(file.lastModified())) + "\"}";
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void notFound(HttpExchange ex, String path) throws IOException
	{
		error(ex, 404, "resource_not_found", "The resource '" + path + "' doesn't exist.");
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException
	{
		SignInServer.reply(ex, status, "application/json", "{\"error\":{\"code\":\"" + code + "\",\"message\":" + quote(message) + "}}");
	}
}
