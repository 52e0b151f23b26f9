/*
 * Keeps one shared wrapper around the private "localMemory" preferences. init creates it only
 * once, and getInstance returns null before init. open must run before getString, which returns
 * "empty" for a missing key.
 */
package app.net.http;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsCache {

	private SharedPreferences prefs;
	private Context context =null;
	private static PrefsCache instance =null;
	private String prefName="localMemory";
	
	public PrefsCache(Context context) {
    	this.context=context;
	}
	
 	public static void init(Context context){
 		if(instance==null){
 			instance= new PrefsCache(context);
 		}
    }
 	
    public static PrefsCache getInstance(){
        return instance;
    }
    
    public PrefsCache open(){
    	prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

   	    prefs.edit();
   	    return this;
    }
    
    public String getString(String hashKey){
    	 return prefs.getString(hashKey,"empty");
    }

}
