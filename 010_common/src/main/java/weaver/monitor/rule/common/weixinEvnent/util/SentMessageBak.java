/*
 * Sends an alert text, preferring an SMS HTTP interface and otherwise posting a signed JSON
 * template to an operations service. message() is the entry point: it checks the send throttle,
 * then calls sendMessageByEcology, which calls readProp to refresh the static phone, url and
 * credential fields from a properties file before posting. The static fields are shared by every
 * instance and are only ever overwritten, never cleared. When no phone number is configured,
 * message() builds the template and signs the request with a token.
 */
package weaver.monitor.rule.common.weixinEvnent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.MD5Util;
import weaver.monitor.robot.core.util.SecureKeyProvider;
import weaver.monitor.util.JsonUtil;

public class SentMessageBak {
	private static final Logger logger = Logger.getLogger(SentMessage.class);
	/**
	 * Config file in the external config directory; readProp compares its modification time with
	 * lastFilePropTime to decide whether to reload.
	 */
	private final File sentCustomEventFile = new File(RuntimeUtil.getExtConfigFilePath(), "sentCustomEcologyEvent.conf");	
	private static class SentMessageHolder {
		private static final SentMessage sentMessage = new SentMessage();
	}

	/**
	 * 取得短信发送对象实例
	 * 
	 * @return
	 */
	public static SentMessage getInstance() {
		// The holder's instance is created on the first call, through class initialization.
		return SentMessageHolder.sentMessage;
	}
	
	//发送消息所用的手机号码
	private static  String phone="";
	//电话接口 
	private static  String url="";
	//资源编码
	private static  String accessSystem="";
	//用户名
	private static  String userName="";
	//密码
	private static  String password="";

	/**
	 * Starting at 0 makes the first readProp call load an existing file. A missing file reports
	 * lastModified 0 and so never triggers a load.
	 */
	private long lastFilePropTime = 0L;

	// 短信通知配置读取（文件有更新时重新加载）
	private void readProp() {
		if (sentCustomEventFile.lastModified() > lastFilePropTime) {
			// The time is stored before the existence check and the load, so a load that throws is
			// not retried until the file changes again.
			lastFilePropTime = sentCustomEventFile.lastModified();
			if (!sentCustomEventFile.exists()) {
				return;
			}

			Properties registerProp = new Properties();
			InputStreamReader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(sentCustomEventFile), Const.UTF8_CHARSET);
				registerProp.load(reader);
				Iterator<Object> ite = registerProp.keySet().iterator();
				while (ite.hasNext()) {
					String key = ite.next().toString();
					// Matching is by substring, so a key such as "phoneList" also sets phone. When
					// several keys match, the one iterated last wins, and Properties gives no
					// fixed order.
					if (key.toString().indexOf("phone") != -1) {
						 phone = registerProp.getProperty(key);
					}
					if (key.toString().indexOf("url") != -1) {
						url = registerProp.getProperty(key);
					}
					if (key.toString().indexOf("accessSystem") != -1) {
						accessSystem = registerProp.getProperty(key);
					}
					if (key.toString().indexOf("userName") != -1) {
						userName = registerProp.getProperty(key);
					}
					if (key.toString().indexOf("password") != -1) {
						password = registerProp.getProperty(key);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after both success and failure; closeQuietly ignores a null reader left by a
			// failed open.
			IOUtils.closeQuietly(reader);
		}
	}
	/**
	 * 
	 * @Description: (是否设置短信发送手机号)
	 * 
	 * @Return: boolean
	 */
	public boolean isSendMessagePhone() {
		// Does not call readProp, so it reflects the last load only.
		return phone.trim().length() > 0;
	}
	/**
	 * 
	 * @Description: (利用短信接口发送短信)
	 * 
	 * @param message
	 * @Return: boolean
	 */
	private boolean sendMessageByEcology(String message) {
		this.readProp();
		if (phone.trim().length() > 0) {
			List<String > list= new ArrayList();
			// Splits on commas without trimming: "a, b" yields "a" and " b".
			for (String p : phone.split(",")){
				list.add(p);
			}
			Map<String, Object> rspMap = new HashMap<String, Object>();
			message = "【示例单位】"+message;
			Map<String, Object> requestParam = new HashMap<String, Object>();
			requestParam.put("mobiles", list);
			requestParam.put("content", message);
			requestParam.put("accessSystem", accessSystem);
			requestParam.put("userName", userName);
			requestParam.put("password", password);
			String result = HttpClient.doPostNormal(url, requestParam);
			logger.info("短信消息推送结果！"+result);
			// The HTTP result is only logged; true means numbers were configured, not that
			// delivery succeeded.
			return true;
		} 
		return false;
	}
	/**
	 * 
	 * @Description: (发送消息，优先短信，否则推送到运维服务)
	 * 
	 * @param ip
	 * @param title
	 * @param type
	 * @return
	 * @Return: String
	 */
	public String message(String ip, String title, String type) {
		// 发送间隔，或者消息不一致
		if (!new SentMessageUtil().isSentMenssage(title, type)) {
			// Throttled calls return this notice instead of a service response.
			return "系统限制，消息发送过于频繁";
		}
		if(this.sendMessageByEcology(title)){
			// An empty string tells the caller the SMS path was used and the fallback was skipped.
			return "";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		String date = sdf.format(new Date());

		Map<String, Object> message = new HashMap<String, Object>();

		Map<String, Object> dateItem = new HashMap<String, Object>();
		Map<String, Object> ipItem = new HashMap<String, Object>();
		Map<String, Object> typeItem = new HashMap<String, Object>();
		Map<String, Object> statusItem = new HashMap<String, Object>();
		ArrayList<Map<String, Object>> array = new ArrayList<Map<String, Object>>();

		message.put("title", title);
		message.put("remark", "");

		dateItem.put("value", date);
		ipItem.put("value", ip);
		typeItem.put("value", "普通");
		statusItem.put("value", "待处理");

		message.put("color", "#000");
		dateItem.put("color", "#000");
		ipItem.put("color", "#000");
		typeItem.put("color", "#000");
		statusItem.put("color", "#000");

		// The items list keeps the order date, ip, type, status.
		array.add(dateItem);
		array.add(ipItem);
		array.add(typeItem);
		array.add(statusItem);

		message.put("items", array);

		long timeTmp = System.currentTimeMillis();

		// 获取CRMID（即CID）
		String customKey = MonitorConfig.getProperty("ecologyCid");
		String crmname = MonitorConfig.getProperty("ecologyCompanyName");

		// 如果没有CID 则加密CRMNAME
		if (customKey == null || "null".equals(customKey) || "".equals(customKey)) {
			customKey = MD5Util.encrypt(crmname);
		}

		String oprKey = SecureKeyProvider.getKey("warn.yunqiao.key");

		// The same timeTmp is also sent as the timestamp parameter, so the token and the query
		// carry matching values.
		String token = customKey + timeTmp + oprKey;

		token = Has1Util.encode(token);

		String url = "http://opsservice.vendor.example/main/mp/sendMsgByCrmId?crmid=" + customKey + "&crmname="
				+ encodeParam(crmname) + "&timestamp=" + timeTmp + "&token=" + token;

		String response = HttpClient.doPost(url, JsonUtil.toJson(message), 1000, 1000);

		logger.info("消息推送结果：" + response);

		// The raw service response is returned to the caller unchanged.
		return response;
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
}
