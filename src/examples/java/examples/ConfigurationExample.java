package examples;

import com.dalrevel.pinsafe.client.config.ConfigurationRequest;

/**
 * ConfigurationRequest: reads one setting through <server>/manage. That path is served only by
 * the test helper ui/test/ConfigurationManager, which the web application does not map, so
 * against the server the answer is the console login page, not the setting.
 * Usage: ConfigurationExample <server url>
 */
public class ConfigurationExample {
	public static void main(String[] args) {
		ConfigurationRequest r = new ConfigurationRequest(args[0]);
		boolean ok = r.section("server").group("agents").list("agents").index(0).name("ip").get();
		System.out.println(r.getUrl() + " -> " + (ok ? r.getResponse() : r.getError()));
	}
}
