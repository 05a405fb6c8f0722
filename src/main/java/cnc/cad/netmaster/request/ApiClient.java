/*
 * Builds and sends signed JSON POST requests to the wstApi service and turns the replies into
 * JSONObject values, with helpers that read strings and numbers out of them. buildPost stamps each
 * request with a GMT Date header based on server-corrected time, an Authorization value computed
 * from that date string and a Base64 auth header, and it encrypts the body when the parameters
 * carry a token. execute sends the request, decrypts the reply when the server flags it, and
 * returns null unless the reply is a readable 200 with the expected status fields. The clock
 * offset is static, so one successful calibration serves every instance. Subclasses fill the
 * shared params map, then call buildPost and then execute.
 */
package cnc.cad.netmaster.request;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NmUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器交互时需要签名
 */
public class ApiClient {
	private final String logTag = ApiClient.class.getSimpleName();
	public static final String PLATFORM = "Android";

	/**
	 * Milliseconds to add to the local clock to get server time. Long.MAX_VALUE marks it as not
	 * yet calibrated. Because it is static it is shared by all instances and subclasses, and
	 * getServerTime does not recompute it once it holds another value.
	 */
	protected static long serverTimeOffset = Long.MAX_VALUE;
	protected HttpClient httpClient = HttpClientHelper.getDefaultClient();
	/**
	 * Request body map. Subclass request methods replace it just before calling buildPost, so it
	 * holds the parameters of whichever request was built last.
	 */
	protected Map<String, Object> params;
	/**
	 * RFC 1123-style pattern with US day and month names. The constructor sets it to GMT so the
	 * Date header does not depend on the device time zone.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	private GlobalApp app = null;

	private String authKeyName;
	private String authKey;

	/**
	 * Caches the auth header name and value from the app singleton. Every post built later sends
	 * that value Base64-encoded under that name.
	 */
	public ApiClient() {
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		app = GlobalApp.getInstance();
		authKeyName = app.getPostKey();
		authKey = app.getPostValue();
	}

	/**
	 * 通过jsonobject对象获取string值
	 */
	public String getJsonString(JSONObject obj, String key) {
		String rs = "";
		if (obj == null) {
			rs = "";
		} else {
			try {
				rs = obj.getString(key);
				if (rs == null) {
					rs = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * 将字符串转为Long类型
	 */
	public Long parseLong(String str) {
		Long rs = 0L;
		if (!str.isEmpty()) {
			try {
				rs = Long.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * 将字符串转为Integer类型
	 */
	public Integer parseInteger(String str) {
		Integer rs = 0;
		if (!str.isEmpty()) {
			try {
				rs = Integer.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * 将字符串转为Short类型
	 */
	public Short parseShort(String str) {
		Short rs = 0;
		if (!str.isEmpty()) {
			try {
				rs = Short.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rs;
	}

	protected String nullToEmpty(String s) {
		if (s == null || s.isEmpty()) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * 获取服务器时间 返回服务器当前时间 毫秒级别
	 * 
	 * @return 毫秒
	 */
	private long getServerTime() {
		long currentTime = 0;
		if (serverTimeOffset == Long.MAX_VALUE) {
			long serverTime = fetchServerTime();

			if (serverTime != 0) {
				currentTime = serverTime * 1000;// 毫秒
				serverTimeOffset = currentTime - System.currentTimeMillis();
				LogUtil.logInfo(
						logTag,
						"calibration time succeed server time:" + currentTime
								+ " local time:" + System.currentTimeMillis());
			} else {
				currentTime = System.currentTimeMillis();
			}
		} else {
			currentTime = System.currentTimeMillis() + serverTimeOffset;
		}
		return currentTime;
	}

	/**
	 * Signs its request with uncorrected local time and calls execute directly instead of
	 * buildPost, because buildPost would call back into getServerTime. Returns the timestamp field
	 * of the result object in seconds, or 0 when the request fails or the field is missing or not
	 * numeric.
	 */
	private long fetchServerTime() {
		String date = dateFormat.format(new Date(System.currentTimeMillis()));
		HttpPost post = new HttpPost("https://api.example/wstApi/V2ServTime");
		String mAuthorization = NmUtil.encodeStr(date);
		post.addHeader("Date", date);
		post.addHeader("Authorization", mAuthorization);
		post.addHeader(authKeyName, CommonUtils.encodeBase64(authKey));
		post.addHeader("Content-Type", "application/json");
		post.addHeader("User-Agent", "imgfornote");
		JSONObject resultJson = this.execute(post);
		if (resultJson != null) {
			try {
				if (resultJson.has("result")) {
					JSONObject result = resultJson.getJSONObject("result");
					return parseLong(getJsonString(result, "timestamp"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Synchronized on the instance like execute, which also serializes use of the shared
	 * dateFormat. A null params map produces a post with headers only.
	 */
	protected synchronized HttpPost buildPost(String url,
			Map<String, Object> params) {
		LogUtil.logInfo(logTag, "url:" + url);
		// Authorization is computed from this exact date string, so both headers must come from
		// the same formatted value.
		String date = dateFormat.format(new Date(getServerTime()));
		String mAuthorization = NmUtil.encodeStr(date);// 加密
		HttpPost post = null;
		try {
			post = new HttpPost(url);
			post.addHeader("Date", date);
			post.addHeader("Authorization", mAuthorization);
			post.addHeader(authKeyName, CommonUtils.encodeBase64(authKey));
			post.addHeader("Content-Type", "application/json");
			post.addHeader("User-Agent", "imgfornote");
			if (params != null) {
				boolean isEncrypt = false;
				// Only the presence of the token key matters, not its value.
				if (params.containsKey("token")) {
					isEncrypt = true;
					post.addHeader("isencrypt", "1");
				}
				com.google.gson.Gson gson = new com.google.gson.Gson();
				// 带 token 的参数不以明文写入日志
				LogUtil.logInfo(logTag, "json param " + (isEncrypt ? "<encrypted>" : gson.toJson(params)));
				String jsonStr = gson.toJson(params);
				if (isEncrypt) {
					// The isencrypt header added above marks this body as encrypted, so the header
					// and the body encoding must change together.
					post.setEntity(new StringEntity(NmUtil.callEncrypt(jsonStr)));
				} else {
					post.setEntity(new StringEntity(gson.toJson(params), HTTP.UTF_8));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return post;
	}

	/**
	 * Returns the parsed reply, or null when the post or client is missing, the status is not 200,
	 * or reading or parsing fails. The log target is the last path segment of the URL; for
	 * example, the server-time URL logs as V2ServTime.
	 */
	protected synchronized JSONObject execute(HttpPost post) {
		JSONObject result = null;
		if (post != null && httpClient != null) {
			String target = post.getURI().toString();
			target = target.substring(target.lastIndexOf('/') + 1, target.length());
			HttpResponse response = null;
			int statusCode = 0;
			int isEncrypt = 0;
			try {
				response = httpClient.execute(post);
				statusCode = response.getStatusLine().getStatusCode();
				// When several isencrypt headers arrive, the last one's value wins. A non-numeric
				// value throws into the catch, and the method returns null.
				if (response.containsHeader("isencrypt")) {
					Header[] headers = response.getHeaders("isencrypt");
					for (Header header : headers) {
						isEncrypt = Integer.parseInt(header.getValue());
					}
				}
				if (statusCode != HttpStatus.SC_OK) {
					LogUtil.logVerbose(logTag, "request failed errorCode="
							+ statusCode + "    target=" + target);
					return result;
				} else {
					HttpEntity entity = response.getEntity();
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					String line = "";
					StringBuffer sb = new StringBuffer();
					// Lines are joined without separators, so the body is rebuilt without its line
					// breaks before parsing.
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}

					LogUtil.logInfo(logTag, "result：" + sb);
					JSONObject json;
					// Only a flag value of exactly 1 triggers decryption; any other value parses
					// the text as plain JSON.
					if (isEncrypt == 1) {
						json = new JSONObject(NmUtil.callDecrypt(sb.toString()));
					} else {
						json = new JSONObject(sb.toString());
					}
					// A missing or non-integer status, or a failing status with no errorMsg,
					// throws into the catch and leaves result null.
					int status = json.getInt("status");
					if (1 != status) {
						// 失败时缺少 errorMsg 则视为无效响应
						json.getString("errorMsg");
					}
					result = json;
				}
			} catch (Exception e) {
				post.abort();
			} finally {
				// The finally block runs on every path, including success. The request is aborted
				// after its body has been read or abandoned, and any response entity is then
				// consumed.
				post.abort();
				if (response != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Decodes the stream as UTF-8 and ends every line, including the last, with a newline. The
	 * input stream is closed on every path, so it cannot be read again.
	 */
	public String readStream(InputStream inputStream) {
		StringBuilder stringBuilder = new StringBuilder();

		BufferedReader bufferedReader = null;
		try {
			// 创建字符流字符读入流
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));

			String line = null;
			// 读取数据
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append((line + "\n"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					// 关闭流
					bufferedReader.close();
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Renders the stack trace as text; a null throwable gives an empty string.
	 */
	private String stackTraceToString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			if (throwable != null) {
				throwable.printStackTrace(pw);
			}
			return sw.toString();
		} finally {
			pw.close();
		}
	}

	/**
	 * Formats every header as a [name:value] pair, followed by the body. entityToString reads the
	 * body and closes its content stream.
	 */
	private String responseToString(HttpResponse response) {
		if (response == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			builder.append("header:{");
			for (int i = 0; i < headers.length; i++) {
				builder.append("[" + headers[i].getName() + ":"
						+ headers[i].getValue() + "]");
			}
			builder.append("}");
		}
		builder.append("    entity:" + entityToString(response.getEntity()));
		return builder.toString();
	}

	/**
	 * Uses the same format as responseToString, applied to an outgoing request.
	 */
	private String requestToString(HttpPost post) {
		if (post == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Header[] headers = post.getAllHeaders();
		if (headers != null) {
			builder.append("header:{");
			for (int i = 0; i < headers.length; i++) {
				builder.append("[" + headers[i].getName() + ":"
						+ headers[i].getValue() + "]");
			}
			builder.append("}");
		}
		builder.append("    entity:" + entityToString(post.getEntity()));
		return builder.toString();
	}

	/**
	 * Returns empty text for a null entity or when its content cannot be obtained.
	 */
	private String entityToString(HttpEntity entity) {
		String s = "";
		try {
			s = entity != null ? readStream(entity.getContent()) : "";
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
}
