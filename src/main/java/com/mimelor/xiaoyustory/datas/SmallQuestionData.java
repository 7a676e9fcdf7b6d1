/*
 * Row that is either a date-only entry or an item carrying a ProgramList, a date and a number;
 * type tells the two apart.
 */
package com.mimelor.xiaoyustory.datas;

public class SmallQuestionData {
	private int type;
	private String date;
	private int number;
	private ProgramList programList;

	/**
	 * Date-only row: type stays 0, number 0 and programList null.
	 */
	public SmallQuestionData(String date) {
		this.date = date;
	}

	/**
	 * Item row: type becomes 1, so callers can test getType() == 1 before using getProgramList().
	 */
	public SmallQuestionData(ProgramList programList, String date, int number) {
		this.type = 1;
		this.programList = programList;
		this.date = date;
		this.number = number;
	}

	public int getType() {
		return type;
	}

	public String getDate() {
		return date;
	}

	public int getNumber() {
		return number;
	}

	public ProgramList getProgramList() {
		return programList;
	}
}
