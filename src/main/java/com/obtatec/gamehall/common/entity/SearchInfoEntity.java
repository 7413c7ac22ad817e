package com.obtatec.gamehall.common.entity;

/**
 * 搜索服务端统计参数
 * @hide
 *
 */
public class SearchInfoEntity {
	/**
	 * Mutable holder of the search statistics sent to the server. clearAll resets every field, so
	 * one instance can be reused from one search to the next.
	 */
	private String mKeyword;				//关键词类型
	private int mGamenumber;				//游戏个数
	private String mInputkey;				//输入关键词
	/**
	 * Stored as an int, unlike the String fields around it. clearAll sets it back to 0.
	 */
	private int mLenovolocation;			//关联关键词位置
	private String mSubmitlocation;			//提交触发区域
	private String mSearchresult;			//搜索结果类型
	private String mResultsource;			//搜索结果来源
	private int mSearchretlocation;				//搜索结果位置
	
	/**
	 * 
	 * @param keyword  关键词类型
	 * @param gamenumber  游戏个数
	 * @param inputkey  输入关键词
	 * @param lenovolocation  关联关键词位置
	 * @param submitlocation  提交触发区域
	 * @param searchresult  搜索结果类型
	 * @param resultsource  搜索结果来源
	 * @param searchretlocation  搜索结果位置
	 */
	public SearchInfoEntity(String keyword, int gamenumber, String inputkey,
			int lenovolocation, String submitlocation, String searchresult,
			String resultsource, int searchretlocation) {
		super();
		// Values are stored as given, with no checks. A String argument may be null until clearAll
		// replaces it with "".
		this.mKeyword = keyword;
		this.mGamenumber = gamenumber;
		this.mInputkey = inputkey;
		this.mLenovolocation = lenovolocation;
		this.mSubmitlocation = submitlocation;
		this.mSearchresult = searchresult;
		this.mResultsource = resultsource;
		this.mSearchretlocation = searchretlocation;
	}
	/**
	 * mKeyword
	 * @return  the mKeyword
	 */
	
	public String getmKeyword() {
		return mKeyword;
	}
	/**
	 * mKeyword
	 * @param mKeyword the mKeyword to set
	 */
	
	public void setmKeyword(String mKeyword) {
		this.mKeyword = mKeyword;
	}
	/**
	 * mGamenumber
	 * @return  the mGamenumber
	 */
	
	public int getmGamenumber() {
		return mGamenumber;
	}
	/**
	 * mGamenumber
	 * @param mGamenumber the mGamenumber to set
	 */
	
	public void setmGamenumber(int mGamenumber) {
		this.mGamenumber = mGamenumber;
	}
	/**
	 * mInputkey
	 * @return  the mInputkey
	 */
	
	public String getmInputkey() {
		return mInputkey;
	}
	/**
	 * mInputkey
	 * @param mInputkey the mInputkey to set
	 */
	
	public void setmInputkey(String mInputkey) {
		this.mInputkey = mInputkey;
	}
	/**
	 * mLenovolocation
	 * @return  the mLenovolocation
	 */
	
	public int getmLenovolocation() {
		return mLenovolocation;
	}
	/**
	 * mLenovolocation
	 * @param mLenovolocation the mLenovolocation to set
	 */
	
	public void setmLenovolocation(int mLenovolocation) {
		this.mLenovolocation = mLenovolocation;
	}
	/**
	 * mSubmitlocation
	 * @return  the mSubmitlocation
	 */
	
	public String getmSubmitlocation() {
		return mSubmitlocation;
	}
	/**
	 * mSubmitlocation
	 * @param mSubmitlocation the mSubmitlocation to set
	 */
	
	public void setmSubmitlocation(String mSubmitlocation) {
		this.mSubmitlocation = mSubmitlocation;
	}
	/**
	 * mSearchresult
	 * @return  the mSearchresult
	 */
	
	public String getmSearchresult() {
		return mSearchresult;
	}
	/**
	 * mSearchresult
	 * @param mSearchresult the mSearchresult to set
	 */
	
	public void setmSearchresult(String mSearchresult) {
		this.mSearchresult = mSearchresult;
	}
	/**
	 * mResultsource
	 * @return  the mResultsource
	 */
	
	public String getmResultsource() {
		return mResultsource;
	}
	/**
	 * mResultsource
	 * @param mResultsource the mResultsource to set
	 */
	
	public void setmResultsource(String mResultsource) {
		this.mResultsource = mResultsource;
	}
	/**
	 * mSearchretlocation
	 * @return  the mSearchretlocation
	 */
	
	public int getmSearchretlocation() {
		return mSearchretlocation;
	}
	/**
	 * mSearchretlocation
	 * @param mSearchretlocation the mSearchretlocation to set
	 */
	
	public void setmSearchretlocation(int mSearchretlocation) {
		this.mSearchretlocation = mSearchretlocation;
	}
	
	/**
	 * 重置传给服务端的统计参数
	 */
	public void clearAll() {
		// Strings are reset to "" rather than null, so getters never return null after a reset.
		// The int fields are reset to 0, and a reader cannot tell that apart from a real 0 passed
		// to the constructor or a setter.
		setmKeyword("");
		setmGamenumber(0);
		setmInputkey("");
		setmLenovolocation(0);
		setmSubmitlocation("");
		setmSearchresult("");
		setmResultsource("");
		setmSearchretlocation(0);
	}
	
}
