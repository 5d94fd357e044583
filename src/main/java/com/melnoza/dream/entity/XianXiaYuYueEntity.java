/*
 * Mutable holder for an offline appointment, filled through setters: doctor id, user name, note,
 * phone, date, amount and payment type. It has no JSON parser. Every String field starts as null
 * and DoctorId as 0 until set, and no setter checks its value's format.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;

/**
 * 线下预约信息
 */
public class XianXiaYuYueEntity implements Serializable {
	private int DoctorId;
	private String UserName;
	private String Summary;
	private String Phone;
	private String AddDate;
	private String Money;
	private String PayType;

	public int getDoctorId() {
		return DoctorId;
	}

	public void setDoctorId(int doctorId) {
		DoctorId = doctorId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}

	public String getPayType() {
		return PayType;
	}

	public void setPayType(String payType) {
		PayType = payType;
	}
}
