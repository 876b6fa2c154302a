package com.dianping.monitor;

/**
 * Monitoring reporter. Every pv call takes the same first eight arguments. pv3 adds a second title
 * key and pv4 adds a second and a third, each with an optional int extra. average is passed in
 * separately and nothing here derives it from duration and count. flush sends cached data at once
 * instead of waiting for a batch.
 */
public interface MonitorService
{
  	/**
	 * 获取当前ip所在的组名称
	 * 
	 * @param key 组名称的键
	 * @return 组名称
	 */
	public String getCommand(String key);

	/**
	 * 记录点值
	 * 
	 * @param runtime 执行时间。通常为System.currentTimeMillis
	 * @param title  名称
	 * @param count 记录成功的次数
	 * @param failCount 记录失败的次数
	 * @param duration 总耗时，TPS
	 * @param max 最大一次耗时
	 * @param min 最小一次耗时
	 * @param average 平均一次耗时
	 * 
	 * <pre>
	 * <code>
	 * Example: 
	 * pv(System.currentTimeMillis(),"test",10,2,100,10,3,8);
	 * 表示：
	 * 插入一条记录，时间为当前时刻，标题为"test"下,有10次执行成功,总计耗时(TPS)为100,最大一次耗时为10、最小消耗时间为3、平均消耗时间为8。
	 * </code>
	 * </pre>
	 */
	public void pv(long runtime, String title, int count, int failCount, int duration, int max, int min, int average);

	/**
	 * 记录点值
	 * 
	 * @param runtime 执行时间。通常为System.currentTimeMillis
	 * @param title 主键区1，名称
	 * @param count 记录成功的次数
	 * @param failCount 记录失败的次数
	 * @param duration 总耗时，TPS
	 * @param max 最大一次耗时
	 * @param min 最小一次耗时
	 * @param average 平均一次耗时
	 * @param titleKey 主键区2
	 */
	public void pv3(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey);

	/**
	 * 记录点值
	 * 
	 * @param runtime 执行时间。通常为System.currentTimeMillis
	 * @param title 主键区1，名称
	 * @param count 记录成功的次数
	 * @param failCount 记录失败的次数
	 * @param duration 总耗时，TPS
	 * @param max 最大一次耗时
	 * @param min 最小一次耗时
	 * @param average 平均一次耗时
	 * @param titleKey 主键区2
	 * @param extra 附加值
	 */
	public void pv3(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey, int extra);

	/**
	 * 记录点值
	 * 
	 * @param runtime 执行时间。通常为System.currentTimeMillis
	 * @param title 主键区1，名称
	 * @param count 记录成功的次数
	 * @param failCount 记录失败的次数
	 * @param duration 总耗时，TPS
	 * @param max 最大一次耗时
	 * @param min 最小一次耗时
	 * @param average 平均一次耗时
	 * @param titleKey1 主键区2
	 * @param titleKey2 主键区3
	 */
	public void pv4(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey1, String titleKey2);

	/**
	 * 记录点值
	 * 
	 * @param runtime 执行时间。通常为System.currentTimeMillis
	 * @param title 主键区1，名称
	 * @param count 记录成功的次数
	 * @param failCount 记录失败的次数
	 * @param duration 总耗时，TPS
	 * @param max 最大一次耗时
	 * @param min 最小一次耗时
	 * @param average 平均一次耗时
	 * @param titleKey1 主键区2
	 * @param titleKey2 主键区3
	 * @param extra 附加值
	 */
	public void pv4(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey1, String titleKey2, int extra);

    /**
     * 立即发送缓存中的监控数据到服务器，不经过batch
     */
    public void flush();

}
