/*
 * Holds a parsed seal-list response: the error flag and message as text, plus the seals in the
 * order they were added. seallist stays null until a seal is added, so callers should expect null
 * as well as an empty list.
 */
package com.mivevio.dj.sign.entity;

import java.util.ArrayList;

/**
 * 印章列表
 */

public class SealList {

	/**
	 * 是否出错
	 */
	public String hasError;

	/**
	 * 错误信息
	 */
	public String errorMessage;

	/**
	 * 印章列表
	 */
	public ArrayList<Seal> seallist;

	public SealList(String hasError, String errorMessage, Seal... arrSeal) {
		super();
		this.hasError = hasError;
		this.errorMessage = errorMessage;
		// A null or zero-length varargs array leaves seallist null rather than empty.
		if(arrSeal!=null && arrSeal.length>0){
			seallist = new ArrayList<Seal>();
			
			for (int i = 0; i < arrSeal.length; i++) {
				seallist.add( arrSeal[i]);
			}			
		}			

	}
	
	public SealList(String hasError, String errorMessage, ArrayList<Seal>  arrSeal) {
		super();
		this.hasError = hasError;
		this.errorMessage = errorMessage;
		// Keeps the given list object itself, so later changes made through the caller's reference
		// show here too.
		seallist = arrSeal;		
	}

	public SealList() {
	}	
	
	/**
	 * 添加一个印章
	 * @param s 印章
	 */
	public void addSeal(Seal s){
		// The list is created on the first add, so the no-argument constructor plus addSeal calls
		// build it lazily.
		if(seallist==null)
			seallist = new ArrayList<Seal>();
		seallist.add(s);
	}	
}
