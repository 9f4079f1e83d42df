/*
 * Started service that acts in onStart, not through binding. It calls, by reflection, the public
 * no-argument method named by KeyboardRegistry.getSessionKey on either the registered web keyboard
 * or the keyboard.
 */
package com.garravo.keyboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Method;

public class WKnightService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		try{
			// WKnightKeyboard clears alreadyRegister before starting the service, so its requests
			// take the else branch. Reflection failures are printed and swallowed.
			if(KeyboardRegistry.alreadyRegister){
			    Class<?> klass = KeyboardRegistry.getWebKeyboard().getClass();
			    Method method = klass.getMethod(KeyboardRegistry.getSessionKey());
			    method.invoke(KeyboardRegistry.getWebKeyboard());
			}
			else{
			    Class<?> klass = KeyboardRegistry.getKeyboard().getClass();
			    Method method = klass.getMethod(KeyboardRegistry.getSessionKey());
			    method.invoke(KeyboardRegistry.getKeyboard());
			}
		}catch(Exception e){
			e.printStackTrace();			
		}
			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
