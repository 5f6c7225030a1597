/*
 * Decides whether a host can be reached before network work starts. isHostAvailable reads the
 * network-connection setting from the database and asks ConnectivityManager for the active
 * network. It refuses any non-WiFi network when the setting demands WiFi, then tries an HTTP
 * connect with a five-second timeout. IsNetworkAvailable runs that check first and, only if it
 * passes, asks WsMobService.CheckNetworkConnection. lookupHost is a separate helper that resolves
 * a name to a packed integer.
 */
package com.lorvavo.wsandroidmd.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class WsNetworkManager
{
	private Context mContext;

	public WsNetworkManager(Context context)
	{
		mContext = context;
	}

	// Look up host name; returns the address packed little-endian, or -1 if unknown.

	public static int lookupHost(String hostname)
	{
		InetAddress inetAddress;
		try
		{
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e)
		{
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	private static boolean canConnectHostURL(String host, int timeout)
	{
		try
		{
			HttpURLConnection urlConnect = (HttpURLConnection) (new URL(host).openConnection());
			
			urlConnect.setConnectTimeout(timeout);
			try
			{
				// Only opening the connection is tested and no response is read; any exception,
				// including the timeout, makes the method return false.
				urlConnect.connect();
			}
			finally
			{
				if (urlConnect != null)
				{
					urlConnect.disconnect();
				}
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}


	public static boolean isHostAvailable(String host)
	{
		try
		{
			Context context = WsAndroidMDApplication.mContext;
			if (context == null)
				return false;
			
			// The stored setting is text, so it is compared with the WiFi-only constant converted
			// to a string.
			boolean wifiOnly = (WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_NETWORK_CONNECTION).mSettingValue.compareTo(Integer
					.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY)) == 0);
			// check for IP Connection
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			boolean connectSuccess = false;
			if (connectivityManager != null)
			{
				//Get all network information (there are WIFI, mobile 3G, ...)
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				
				if (networkInfo == null)
					return false;

				if (wifiOnly)
				{
					if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
					{
						// Use only WiFi.
						return false;
					}
				}
				
				//Suppose no need to check ping the internet site
				connectSuccess = canConnectHostURL(host, 5000);
			}
			return connectSuccess;
		} catch (Exception e)
		{
			
		}
		// Reached only after an exception was caught above.
		return false;
	}

	public static boolean IsNetworkAvailable(String host)
	{
		
		
		try
		{
			boolean hostAvailable = isHostAvailable(host);
			
			// A false result returns early, so the mobile service is contacted only when the host
			// itself answered.
			if(hostAvailable == false)
				return hostAvailable;
			
			//Check is there a connect to mobile service
			hostAvailable = WsMobService.CheckNetworkConnection(host);
			return hostAvailable;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Called when this object is no longer in use.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

}
