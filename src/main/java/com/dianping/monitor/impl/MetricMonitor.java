package com.dianping.monitor.impl;

import java.util.List;

/**
 * Collects metric value lists and tag pairs, then send delivers them to the server.
 */
public interface MetricMonitor {
	/**
	 * 添加一个Metric的Value值
	 * 
	 * @param metricName Metric的名称
	 * @param metricValue Metric的Value值列表
	 */
	public void addValues(String metricName, List<Float> metricValue);
	
	/**
	 * 添加一个Tag的键值对
	 * 
	 * @param tagName Tag的名称
	 * @param tagValue Tag的Value值
	 */
	public void addTags(String tagName, String tagValue);
	
	/**
	 * 向服务器发送消息
	 */
	public void send();
}
