/*
 * Wraps an ISaUmsManager service handle so callers can prohibit and re-allow MSC per package and
 * query the current prohibitions. Each method forwards its arguments to the held service and turns
 * a RemoteException into a fallback value (-2, 0, false or null) instead of throwing.
 */
package com.bramero;

import android.os.RemoteException;
import android.util.Log;

public class SaUmsManager {
    private static final String TAG = "SAUMSManager";
    
    ISaUmsManager mService;
    
    public SaUmsManager(ISaUmsManager service) {
        mService = service;
    }
    
    public long SpeechAir_prohibitMSC(String packagename){
         // The current time in milliseconds is sent to the service as the pid argument.
         long pid = System.currentTimeMillis();
         try{
             return mService.SpeechAir_prohibitMSC(pid, packagename);
         }catch (RemoteException e){
          // -2 tells the caller that the remote call itself failed.
          return -2;
         }
    }
    
    public void SpeechAir_allowMSC(long id){
    	 try{
             mService.SpeechAir_allowMSC(id);
         }
    	 catch (RemoteException e){
             Log.e(TAG,"*******SpeechAir_allowMSC******* "+e.toString());
         }
    }
    
    public int  getProhibitCount(){
    	try{
            return mService.getProhibitCount();
        }
    	catch (RemoteException e){
    		Log.e(TAG,"*******getProhibitCount******* "+e.toString());
            // On failure this is indistinguishable from a real count of zero.
            return 0;
        }
    }
    
    public boolean isProhibit(){
    	try{
            return mService.isProhibit();
        }
    	catch (RemoteException e){
    		Log.e(TAG,"*******getProhibitCount******* "+e.toString());
            return false;
        }
    }
    
    public String[] getProhibitPackages(){
        try{
            return mService.getProhibitPackages();
        }
        catch (RemoteException e){
            Log.e(TAG,"*******getProhibitCount******* "+e.toString());
            // Null here means the remote call failed, so callers must check before iterating.
            return null;
        }
    }
    
    public long[] getProhibitIds(String packagename){
        try{
            return mService.getProhibitIds(packagename);
        }
        catch (RemoteException e){
            Log.e(TAG,"*******getProhibitCount******* "+e.toString());
            return null;
        }
    }
}
