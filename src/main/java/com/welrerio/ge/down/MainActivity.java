/*
 * Lets the user enter a download address and file name, then start or stop that download through a
 * bound DownService while showing its progress. Once the service connects, a listener packs each
 * progress report into a Message. The handler turns that message into log text, a speed label, a
 * progress-bar value and a toast. The buttons and the listener share downService, which is null
 * before connection and after disconnection.
 */
package com.welrerio.ge.down;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MaiCoolComic.R;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownManager;
import com.welrerio.ge.service.DownService;
import com.welrerio.ge.util.MMYLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MainActivity extends Activity {
	private Button button;
	/**
	 * What code for progress messages, shared by setDownListener and handleMessage.
	 */
	private final int UPDATE_DOWN_MESS = 1;
	private Button cancel = null;
	EditText edit = null;
	EditText url = null;
	DownService downService = null; // 服务对象
	// 用于界面信息显示
	TextView tv_down_mess = null;
	TextView tv_downSpeed = null;
	ProgressBar pb_downloadbar = null;
	/**
	 * Reused buffer for progress text, filled and emptied once per message.
	 */
	StringBuilder sb = new StringBuilder();

	private void logMessage(String message) {
		MMYLog.i(this.getClass().toString(), message);
	}

	@SuppressWarnings("unused")
	private void logError(Throwable t) {
		MMYLog.e(this.getClass().toString(), t);
	}

	private void bindDownService() {// 绑定service
		final Intent intent = new Intent(MainActivity.this, DownService.class);
		// Starting as well as binding keeps the service alive apart from this binding;
		// BIND_AUTO_CREATE creates it if it isn't running.
		startService(intent);
		bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				downService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast holds only for the local binder DownService returns; the listener is
				// set here because downService is null until now.
				downService = ((DownService.MBinder) service).getService();
				setDownListener();
			}
		}, BIND_AUTO_CREATE);
	}

	/**
	 * 下载速度进行单位换算，字节转成KB或者M
	 */
	public static String round(double size) {
		String count = "";
		// Zero or negative sizes give an empty string. 2048 bytes gives "2.0K"; 3145728 bytes is
		// 3072 KB, above 1024, so "3.00M"; 512 bytes gives ".5K" because # drops the leading zero.
		if (size > 0) {
			DecimalFormat df = new DecimalFormat("#.0");
			double kfilesize = size / 1024;
			if (kfilesize > 1024) {
				df = new DecimalFormat("#.00");
				double mfilesize = kfilesize / 1024;
				count = df.format(new BigDecimal(mfilesize)) + "M";
			} else {
				count = df.format(new BigDecimal(kfilesize)) + "K";
			}
		}
		return count;
	}

	/**
	 * 通知发送函数
	 */
	final void sendMessage(int what) {
		final Message message = handler.obtainMessage();
		message.what = what;
		handler.sendMessage(message);
	}

	DownBean downBean = null;

	/**
	 * 消息处理器
	 */
	Handler handler = new Handler() {
		// The handler belongs to the thread that built the activity, so view updates run there
		// whatever thread the listener fires on.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_DOWN_MESS: // 更新下载信息
			{
				downBean = (DownBean) msg.obj;
				// The bundle holds hasDown, obj holds the bean and arg2 holds the speed, matching
				// what setDownListener packs.
				long hasDown = msg.getData().getLong("hasDown"); // 已经下载大小
				sb.append("\n已下载大小：").append(round(hasDown));
				sb.append("\n大小：").append(round(downBean.size));
				sb.append("\n").append(downBean.progress);
				sb.append("%");
				tv_downSpeed.setText(round(msg.arg2) + "/s");
				// 显示信息
				tv_down_mess.setText(sb.toString());
				// 进度条信息
				pb_downloadbar.setProgress((int) downBean.progress);
				Toast.makeText(getApplicationContext(), "文件路径："+downBean.path+"  文件名："+downBean.file_name, 1000).show();//显示下载信息
				// delete clamps its end to the length, so this empties the buffer for the next
				// message.
				sb.delete(0, sb.capacity());
			}
				break;
			}
			super.handleMessage(msg);
		}

	};// end handle

	/**
	 * 设置下载侦听器
	 */
	final void setDownListener() {
		// Reports are forwarded through handler instead of touching views from the calling thread.
		downService.setOnDownListener(new DownManager.DownListener() {

			@Override
			public void download(long hasDown, DownBean downBean, long down_speed) {
				Message message = handler.obtainMessage();
				message.what = UPDATE_DOWN_MESS;
				message.getData().putLong("hasDown", hasDown);
				// The speed is narrowed to int to fit arg2.
				message.arg2 = (int) down_speed;
				message.obj = downBean;
				handler.sendMessage(message);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		url = findViewById(R.color.umeng_fb_color_btn_normal);
		// 文件名称
		edit = findViewById(R.color.umeng_socialize_comments_bg);
		button = findViewById(R.color.umeng_socialize_color_group);
		// 停止下载
		cancel = findViewById(R.color.umeng_socialize_list_item_textcolor);
		// 进度条信息
		pb_downloadbar = findViewById(R.color.umeng_socialize_list_item_bgcolor);
		// 下载日志
		tv_down_mess = findViewById(R.color.umeng_socialize_text_time);

		tv_downSpeed = findViewById(R.color.umeng_socialize_divider);

		// Binding completes later, so both click handlers below check downService for null.
		bindDownService();

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downService != null) {
					downService.cancel(true);
				}
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downService != null) {
					downService.down(url.getText().toString(), edit.getText().toString());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.style.dialogstyle, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
