/*
 * Runnable that hands one bean and its name to the manager's downFile on whichever thread runs it.
 */
package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;

class DownTask implements Runnable {
	final DownManager manager;
	private final DownBean bean;
	private final String name;
	DownTask(DownManager manager, DownBean bean, String name) {
		this.manager = manager;
		this.bean = bean;
		this.name = name;
	}
	@Override
	public void run() {
		manager.downFile(bean, name); // 启动下载
	}

}
