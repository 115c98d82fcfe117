/*
 * A download record: source URL, target directory, file name, size and progress.
 */
package com.welrerio.ge.bean;

public class DownBean {
	public String url;
	public String path;
	public String file_name;
	public long size; // 字节
	public long progress; // 百分比
}
