/*
 * Hands out one shared logger instance, and each getLogger call overwrites the static tag for
 * every holder. debug joins its arguments into one line, each prefixed by a space, and sends it to
 * Log.d only while help is true.
 */
package com.nornevik.api;

import android.util.Log;

class Z_Mylogger {
 	private static Z_Mylogger mlg ;
 	private static String TAG ="" ;
 	private static boolean help = false;

 public static Z_Mylogger getLogger(String ss) {
	 
	 TAG = "Lilly Prowess  " + ss ;
	 if ( mlg == null )
	 {
		 mlg = new Z_Mylogger();
	 }
	 
	 return mlg ;
 }

 private Z_Mylogger() {
 }

 public static boolean isDebugEnabled() {
     return false;
}

 public static void debug(Object... args){
	 StringBuilder sb = new StringBuilder() ;

	 for ( Object s : args){
		 sb.append(" " + s);
	 }
	 if (help) {
		 Log.d("Prow jNBIS " + TAG, sb.toString());
	 }

 }



}
