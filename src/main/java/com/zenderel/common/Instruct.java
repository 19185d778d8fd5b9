/*
 * Gathers string constants under the nested key class, so that code using these keys shares one
 * spelling for each name.
 */
package com.zenderel.common;

public final class Instruct {
	public final static class key {
		public final static String LIST = "list";

		public final static String RECOMMEND = "recommend";
		public final static String MESSAGE = "message";
		public final static String BEAN = "bean";
		public final static String ISRUNNING = "isRuning";
		public final static String ISDOWNLOADING = "isDownloading";		
	}
}
