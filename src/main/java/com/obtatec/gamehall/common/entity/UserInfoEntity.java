package com.obtatec.gamehall.common.entity;

/**
 * 游戏大厅个人中心界面信息
 * @hide
 *
 */
public class UserInfoEntity {
	/**
	 * Count, points, times and total are kept as the strings given, with no parsing. Only the
	 * interval is an int.
	 */
	private String mUsername; // 用户名称
	private String mCount; // 签到次数
	private String mPoint; // 积分
	private String mLast_time; // 上次签到时间
	private String mCurrent_time; // 服务器时间
	private String mResult;// 签到结果
	private int mInterval; //签到间隔时间
	/**
	 * Held apart from mCount. Nothing here keeps the two in step.
	 */
	private String mTotal;//累计签到次数

	/**
	 * @param username
	 *            用户名称
	 * @param count
	 *            签到次数
	 * @param point
	 *            积分
	 * @param last_time
	 *            上次签到时间
	 * @param current_time
	 *            服务器时间
	 * @param result
	 *            签到结果
	 * @param interval
	 *            签到间隔
	 * @param total
	 *            累计签到总数
	 */
	public UserInfoEntity(String username, String count, String point,
			String last_time, String current_time, String result, int interval,
			String total) {
		// Stored as passed, with no null or format checks. Every getter returns exactly what the
		// caller supplied.
		mUsername = username;
		mCount = count;
		mPoint = point;
		mLast_time = last_time;
		mCurrent_time = current_time;
		mResult = result;
		mInterval = interval;
		mTotal = total;
	}

	/**
	 * mTotal
	 * @return  the mTotal
	 */
	
	public String getmTotal() {
		return mTotal;
	}

	/**
	 * mTotal
	 * @param mTotal the mTotal to set
	 */
	
	public void setmTotal(String mTotal) {
		this.mTotal = mTotal;
	}

	/**
	 * mInterval
	 * @return  the mInterval
	 */

	public int getmInterval() {
		return mInterval;
	}

	/**
	 * mInterval
	 * @param mInterval the mInterval to set
	 */

	public void setmInterval(int mInterval) {
		this.mInterval = mInterval;
	}

	public String getmUsername() {
		return mUsername;
	}

	public void setmUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getmCount() {
		return mCount;
	}

	public void setmCount(String mCount) {
		this.mCount = mCount;
	}

	public String getmPoint() {
		return mPoint;
	}

	public void setmPoint(String mPoint) {
		this.mPoint = mPoint;
	}

	public String getmLast_time() {
		return mLast_time;
	}

	public void setmLast_time(String mLast_time) {
		this.mLast_time = mLast_time;
	}

	public String getmCurrent_time() {
		return mCurrent_time;
	}

	public void setmCurrent_time(String mCurrent_time) {
		this.mCurrent_time = mCurrent_time;
	}

	public String getmResult() {
		return mResult;
	}

	public void setmResult(String mResult) {
		this.mResult = mResult;
	}

}
