package examples;

import com.dalrevel.client.SCImageProxy;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The client library's SCImageProxy, the servlet a customer web application maps (e.g. at /SCImage) after
 * putting its PINsafeClient settings in the session: session.setAttribute("settings", props).
 * Here one GET ?username=<user> is passed to it outside a container and the image it proxies
 * from the server is saved.
 * Usage: SCImageProxyExample <host> <port> <secret> <username> <out.png>
 */
public class SCImageProxyExample {
	public static void main(String[] args) throws Exception {
		final Properties settings = new Properties();
		settings.setProperty("server", args[0]);
		settings.setProperty("port", args[1]);
		settings.setProperty("secret", args[2]);
		final String username = args[3];
		final ByteArrayOutputStream image = new ByteArrayOutputStream();
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(SCImageProxyExample.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getAttribute") ? settings : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SCImageProxyExample.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return "GET";
					case "getSession": return session;
					case "getParameter": return "username".equals(a[0]) ? username : null;
					default: return null;
					}
				});
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { image.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(SCImageProxyExample.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
		new SCImageProxy().service(request, response);
		FileOutputStream file = new FileOutputStream(args[4]);
		image.writeTo(file);
		file.close();
		System.out.println(image.size() + " bytes -> " + args[4]);
	}
}
