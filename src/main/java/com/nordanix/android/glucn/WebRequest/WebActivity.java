/*
 * Lets the user type a numeric redemption code and checks it against a web server on a background
 * thread. When the server accepts the code, the listed goods go to the sender registered in
 * Config. The confirm button calls sendActiveCode, whose worker runs checkCode and then posts
 * message 0 to m_mainHandler. The handler reads m_resCheckCode and, on 0, runs ParseCode and
 * closes the screen. Errors raised on the worker go through ShowError, which posts message 2 so
 * the toast appears on the main thread.
 */
package com.nordanix.android.glucn.WebRequest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordanix.android.glucn.usersim.UserSIM;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class WebActivity extends Activity {
	EditText m_ctlEdit;
	public final int SUCCESS = 0;
	public final int FAILD = 1;

	HttpURLConnection m_urlConnection = null;
	URL url = null;

	Thread m_threadConnect = null;

	/**
	 * Bound to the main looper, so toasts and finish run on the UI thread whichever thread sends
	 * the message. Message 0 ends a check and message 2 carries error text.
	 */
	Handler m_mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {

			if (msg.what == SUCCESS) {
				// A nonzero result leaves the screen open so the user can try another code.
				if (m_resCheckCode == 0) {
					ParseCode();
					finish();
				}
			} else if (msg.what == 2) {
				String str = (String) msg.obj;
				ShowError_imp(str);
			}

			super.handleMessage(msg); 
		}

	};

	/**
	 * Written by the worker thread before it posts message 0, and read by the handler after that
	 * message arrives.
	 */
	private int m_resCheckCode = 0;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("请输入兑换码：");

		LinearLayout m_root = new LinearLayout(this);
		LinearLayout.LayoutParams Params_root = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		m_root.setLayoutParams(Params_root);
		m_root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams Params_edit = new LinearLayout.LayoutParams(
				300, 80, 1);
		m_ctlEdit = new EditText(this);
		// The number input type makes the keyboard offer digits.
		m_ctlEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_ctlEdit.setLayoutParams(Params_edit);

		LinearLayout.LayoutParams Params1 = new LinearLayout.LayoutParams(300,
				80, 1);
		LinearLayout lin1 = new LinearLayout(this);
		lin1.setLayoutParams(Params1);
		lin1.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams Params2 = new LinearLayout.LayoutParams(20,
				80, 1);
		Button btn1 = new Button(this);
		btn1.setText("确定");
		btn1.setLayoutParams(Params2);

		Button btn2 = new Button(this);
		btn2.setLayoutParams(Params2);
		btn2.setText("取消");

		m_root.addView(m_ctlEdit);
		m_root.addView(lin1);
		lin1.addView(btn1);
		lin1.addView(btn2);

		setContentView(m_root);

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendActiveCode();

			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private int checkCode(String code) {
		// Cleared first so that a failed request leaves no earlier reply for ParseCode to read.
		Config.m_strServerText = "";
		// The server and proxy addresses are settings of raw/properties.
		UnityLauncher launcher = (UnityLauncher) GoodsHelper.m_instance.m_activity;
		if (code == null || code.equals("")) {
			ShowError(-6);
			return -6;
		}

		try {
			// The code and the ID from UserSIM are added to the query string exactly as given; for
			// example, code 1234 yields ...?code=1234&id= followed by the ID.
			url = new URL(
					"http://" + launcher.GetProperty("GOODS_SERVER") + "/ActivityCode/AllActivityCode/com.nordanix.servlet.All_ActivityCode_Servlet?code="
							+ code + "&id=" + UserSIM.getID());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			ShowError(-8);
			return -8;
		}
		if (url == null) {
			return -1;
		}
		// These are JVM-wide system properties, so the proxy setting also applies to later HTTP
		// connections in the process.
		Properties props = System.getProperties();
		System.getProperties().put("proxySet", "true");
		props.setProperty("http.proxyHost", launcher.GetProperty("HTTP_PROXY_HOST"));
		props.setProperty("http.proxyPort", launcher.GetProperty("HTTP_PROXY_PORT"));

		try {
			m_urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			ShowError(-2);
			return -2;
		}

		// Waits up to 60 000 ms for the connection to open.
		m_urlConnection.setConnectTimeout(60 * 1000);
		m_urlConnection.setDoInput(true);
		// Don't use a cached copy.
		m_urlConnection.setUseCaches(false);


		try {
			m_urlConnection.connect();
			int responseCode = m_urlConnection.getResponseCode();
			// Any status other than 200 is reported as -3, the same code as a connection failure.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
			} else {
				ShowError(-3);
				return -3;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			ShowError(-3);
			return -3;
		}

		try {
			InputStreamReader reader = new InputStreamReader(
					m_urlConnection.getInputStream());
			BufferedReader br = new BufferedReader(reader);
			// Only the first line of the response body is kept as the reply.
			String ret = br.readLine();
			if (ret != null) {
				Config.m_strServerText += ret;
			}
			if (Config.m_strServerText.equals("")) {
				ShowError(-7);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			ShowError(-5);
			return -5;
		}

		m_urlConnection.disconnect();
		// An empty reply returns -7 here, after the error toast above; 0 means a reply is stored
		// for ParseCode.
		return Config.m_strServerText.equals("") ? -7 : 0;

	}

	private void sendActiveCode() {
		// Taps are ignored while a check is running. The worker sets m_threadConnect back to null
		// when it finishes, so the next tap can start a new check.
		if (m_threadConnect == null) {
			m_threadConnect = new Thread() {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					String code = m_ctlEdit.getText().toString();
					m_resCheckCode = checkCode(code);
					m_mainHandler.obtainMessage(0).sendToTarget();
					m_threadConnect = null;
					super.run();
				}
			};
			m_threadConnect.start();
		}

	}

	/**
	 * The reply is split into fields separated by '|': field 0 is a status and field 2 is a
	 * comma-separated list of goods. For "OK|x|a,b" the success toast is shown and sendGoods
	 * receives {"a", "b"}. A reply starting with "NULL|" shows the invalid-code toast and returns
	 * false.
	 */
	public boolean ParseCode() {
		String[] codeItems = new String[] { "OK", "ACTIVATY", "NULL" };
		String[] codeItemsT = new String[] { "兑换码成功", "兑换码已被使用", "兑换码无效" };
		boolean[] codeItemsB = new boolean[] { true, false, false };
		String[] msgItems = new String[] { "兑换成功", "兑换失败" };
		if (Config.m_strServerText == null || Config.m_strServerText.equals("")) {
			return false;
		}
		String[] items = Config.m_strServerText.split("\\|");

		// A reply made only of separators splits into zero items, which this check catches.
		if (items.length < 1) // 如果item长度小于1，至少也得有一个"OK" || "ACTIVATY"反馈信息
		{
			return false;
		}

		// A status that matches none of the three shows no status toast and goes on to the goods
		// step.
		for (int i = 0; i < codeItems.length; i++) {
			if (codeItems[i].equals(items[0])) {
				Toast.makeText(GoodsHelper.m_instance.m_activity,
						codeItemsT[i], Toast.LENGTH_SHORT).show();
				if (codeItemsB[i] == false) {
					Toast.makeText(GoodsHelper.m_instance.m_activity,
							msgItems[1], Toast.LENGTH_SHORT).show();
					return false;
				}
				break;
			}
		}

		// With fewer than three fields there are no goods, and the failure toast is shown.
		String[] goods = items.length < 3 ? new String[0] : items[2].split(",");
		if (goods.length <= 0) {
			Toast.makeText(GoodsHelper.m_instance.m_activity, msgItems[1],
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (Config.m_goodsSender != null) {
			Config.m_goodsSender.sendGoods(goods);
			return true;
		}

		// Returns true only when the goods were handed to a registered sender.
		return false;
	}

	/**
	 * Called from the worker thread inside checkCode, so it posts the text to the handler instead
	 * of making the toast itself. Codes without a case, such as -2 and -5, show the default text.
	 */
	public void ShowError(int nCode) {
		String strErr = "未知";
		switch (nCode) {
		case 0:
			strErr = "成功";
			ParseCode();
			break;
		case -3:
			strErr = "连接超时";
			break;
		case -6:
			strErr = "请填入兑换码";
			break;
		case -7:
			strErr = "兑换码数据错误";
			break;
		case -8:
			strErr = "服务器协议错误";
			break;
		}
		Message msg = m_mainHandler.obtainMessage(2);
		msg.obj = strErr;
		msg.sendToTarget();

	}

	private void ShowError_imp(String str) {
		Toast.makeText(GoodsHelper.m_instance.m_activity, str,
				Toast.LENGTH_SHORT).show();

	}
}
