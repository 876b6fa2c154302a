package com.dianping.monitor;

/**
 * One timing session: startEvent opens it, addEvent records marks with int stamps, and sendEvent
 * closes it and sends the data under pageName.
 */
public interface SpeedMonitorService {
	/**
	 * 开始一次计时
	 * 
	 * @param event 当前计时事件备注，可以为Model名称等
	 */
	void startEvent(String event);
	
	/**
	 * 添加一个计时间
	 * 
	 * @param event 当前计时事件备注
	 * @param stamp 当前计时事件时间戳
	 */
	void addEvent(String event, int stamp);
	
	/**
	 * 终结一次计时，并向服务器发送一条相关计时数据.
	 * 
	 * @param pageName 整个计时过程的名称，如page
	 */
	void sendEvent(String pageName);
}
