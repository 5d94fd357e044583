/*
 * Phone booking data: every offline booking field plus a separate Time string.
 */
package com.melnoza.dream.entity;

/**
 * 电话预约信息：线下预约的信息加上预约时间
 */
public class DianHuaYuYueEntity extends XianXiaYuYueEntity {
	private String Time;

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}
}
