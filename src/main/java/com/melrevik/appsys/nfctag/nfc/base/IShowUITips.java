package com.melrevik.appsys.nfctag.nfc.base;

/**
 * 提示UI信息
 * 
 */
public interface IShowUITips {
	/**
	 * 显示提示信息
	 * 
	 * @param tips
	 *            提示内容
	 */
	void showTips(String tips);

	/**
	 * 显示提示信息
	 * 
	 * @param tips
	 *            提示内容
	 * @param stateFlag
	 *            提示类型
	 */
	void showTipsWithIcon(String tips, int stateFlag);
}
