package hr.lanlelin.n206873271.event;

import org.json.JSONObject;

/**
 * A URL for the WebView to load, usually a call of a page's JavaScript function.
 */
public class WebViewLoadEvent {
	private final String url;

	public WebViewLoadEvent(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Strings become quoted JavaScript strings, JSONObjects their JSON text.
	 */
	public static WebViewLoadEvent asJsFunction(String function, Object... args) {
		// The function name goes in as given, unescaped.
		StringBuilder url = new StringBuilder("javascript:").append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				url.append(',');
			}
			// asJsFunction("state", "STATE_PLAYING") gives javascript:state("STATE_PLAYING"); null
			// and numbers go through String.valueOf.
			url.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
		}
		return new WebViewLoadEvent(url.append(')').toString());
	}
}
