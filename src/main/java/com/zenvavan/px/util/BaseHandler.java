/*
 * Runs the subclass's send on a new background thread and hands it a Handler, so that messages it
 * posts come back to onHandleResult on the thread that called start.
 */
package com.zenvavan.px.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BaseHandler {
	private MyHandler myHandler = null;

	/**
	 * 在后台线程中执行的操作，结果通过handler发送
	 * 
	 * @param handler
	 */
	public abstract void send(Handler handler);

	/**
	 * 处理收到消息的情况
	 * 
	 * @param msg
	 */
	public abstract void onHandleResult(Message msg);

	public boolean start() {
		// The no-argument Handler binds to the calling thread's Looper, so start must be called
		// from a Looper thread such as the main thread.
		myHandler = new MyHandler();
		Thread t = new Thread(new MyThread());
		t.start();
		return true;
	}

	class MyThread implements Runnable {
		public void run() {
			send(myHandler);
		}
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 将收到的消息交给onHandleResult处理
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onHandleResult(msg);
		}
	}

}
